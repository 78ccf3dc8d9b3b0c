// Stand-in for the photo fax gateway: answers the app's SOAP 1.2 requests from its own state, sends nothing.
package faxserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * A fax service on a loopback port. Accounts come from registration; each call checks the login
 * and password; a fax keeps its recipients, subject, sender id and pages (the attached parts) and
 * costs PAGE_PRICE per page and recipient, charged to the balance when it is sent. Run it with
 * {@code java stubs/faxserver/FaxServer.java <port>}, or from a test with {@link #start(int)}.
 */
public class FaxServer {

    /** Balance of a newly registered account. */
    public static final double START_BALANCE = 100.0;
    /** Price of one page sent to one recipient. */
    public static final double PAGE_PRICE = 2.5;
    /** Appended to the login before hashing, as the app computes the registration salt. */
    private static final String SALT_SUFFIX = "SALT_PLACEHOLDER";
    private static final String SOAP12 = "http://www.w3.org/2003/05/soap-envelope";
    private static final String NS = "http://service.example/ws/generated/photo_fax";
    private static final String PATH = "/services/photoFax";
    /** deliveryStatus values, 1-based as the app reads them. */
    private static final int DELIVERED = 1, WAITING = 4, DRAFT = 5;

    private static class Account {
        String password;
        double balance = START_BALANCE;
    }

    private static class Recipient {
        String number;
        int status;
        Date arrival;
        int pagesSent;
    }

    private static class Fax {
        int id;
        String login, subject, csId;
        boolean draft, sent;
        double cost;
        List<Recipient> recipients = new ArrayList<Recipient>();
        List<byte[]> pages = new ArrayList<byte[]>();
    }

    /** A refusal: answered with result false and this message as description. */
    private static class Refusal extends Exception {
        Refusal(String message) {
            super(message);
        }
    }

    private final HttpServer server;
    private final Map<String, Account> accounts = new HashMap<String, Account>();
    private final Map<Integer, Fax> faxes = new HashMap<Integer, Fax>();
    private int nextFaxId = 1;
    private Fax lastFax;
    /** When set, answers come as a gateway with MTOM sends them: multipart/related, its boundary quoted. */
    public volatile boolean xopAnswers;

    private FaxServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext(PATH, this::handle);
    }

    /** Starts a server on 127.0.0.1; port 0 takes a free one. */
    public static FaxServer start(int port) throws IOException {
        FaxServer faxServer = new FaxServer(port);
        faxServer.server.start();
        return faxServer;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** The address to give the app as photofax.server.url. */
    public String url() {
        return "http://127.0.0.1:" + port() + PATH;
    }

    public void stop() {
        server.stop(0);
    }

    /** The sender id (faxCsId) of the last submitted fax, null when it had none. */
    public synchronized String lastFaxCsId() {
        return lastFax == null ? null : lastFax.csId;
    }

    public synchronized boolean hasFax(int faxId) {
        return faxes.containsKey(faxId);
    }

    /** The attachments of the fax, in the order they came. */
    public synchronized List<byte[]> pages(int faxId) {
        return faxes.get(faxId).pages;
    }

    public static void main(String[] args) throws IOException {
        FaxServer faxServer = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Сервер факсов: " + faxServer.url()
                + " (приложению: -Dphotofax.server.url=" + faxServer.url() + ")");
    }

    private void handle(HttpExchange exchange) throws IOException {
        byte[] request = exchange.getRequestBody().readAllBytes();
        int code = 200;
        String answer;
        try {
            Map<String, byte[]> parts = new HashMap<String, byte[]>();
            Element body = bodyElement(split(request, exchange.getRequestHeaders().getFirst("Content-Type"), parts));
            String name = body.getLocalName();
            String response = name.replace("RequestElement", "ResponseElement");
            try {
                synchronized (this) {
                    answer = dispatch(name, body, parts) + leaf("result", "true") + leaf("description", "ok");
                }
            } catch (Refusal refusal) {
                answer = leaf("result", "false") + leaf("description", refusal.getMessage());
            }
            answer = "<" + response + " xmlns=\"" + NS + "\">" + answer + "</" + response + ">";
        } catch (Exception e) {
            code = 500;
            answer = "<soap:Fault><soap:Code><soap:Value>soap:Sender</soap:Value></soap:Code><soap:Reason>"
                    + "<soap:Text xml:lang=\"ru\">" + escape(String.valueOf(e.getMessage()))
                    + "</soap:Text></soap:Reason></soap:Fault>";
        }
        byte[] out = ("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"" + SOAP12
                + "\"><soap:Body>" + answer + "</soap:Body></soap:Envelope>").getBytes(StandardCharsets.UTF_8);
        String contentType = "application/soap+xml; charset=utf-8";
        if (xopAnswers) {
            String boundary = "uuid:4f1c2a3b-7d5e-4c6f-9a0b-" + System.nanoTime();
            contentType = "multipart/related; type=\"application/xop+xml\"; boundary=\"" + boundary
                    + "\"; start=\"<root.message@cxf.apache.org>\"; start-info=\"application/soap+xml\"";
            out = ("--" + boundary + "\r\nContent-Type: application/xop+xml; charset=UTF-8; type=\"application/soap+xml\"\r\n"
                    + "Content-Transfer-Encoding: binary\r\nContent-ID: <root.message@cxf.apache.org>\r\n\r\n"
                    + new String(out, StandardCharsets.UTF_8) + "\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(code, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    /** The inner XML of the answer to one request, before result and description. */
    private String dispatch(String name, Element request, Map<String, byte[]> parts) throws Refusal {
        if (!name.matches("(submitRegistration|getBallance|submitFax|sendFax|getFaxListStatus|deleteFax)RequestElement")) {
            throw new IllegalArgumentException("Неизвестный запрос: " + name);
        }
        if (name.equals("submitRegistrationRequestElement")) {
            String login = text(request, "login"), password = text(request, "password");
            if (login == null || login.isEmpty() || password == null || password.isEmpty()) {
                throw new Refusal("Не указаны логин или пароль");
            }
            if (!md5(login + SALT_SUFFIX).equals(text(request, "salt"))) {
                throw new Refusal("Неверная контрольная сумма запроса");
            }
            if (accounts.containsKey(login)) {
                throw new Refusal("Пользователь " + login + " уже зарегистрирован");
            }
            Account account = new Account();
            account.password = password;
            accounts.put(login, account);
            return "";
        }
        Account account = accounts.get(text(request, "login"));
        if (account == null || !account.password.equals(text(request, "password"))) {
            throw new Refusal("Неверный логин или пароль");
        }
        String login = text(request, "login");
        switch (name) {
        case "getBallanceRequestElement":
            return leaf("ballance", account.balance);
        case "submitFaxRequestElement": {
            Element faxElement = child(request, "fax");
            if (faxElement == null) {
                throw new Refusal("В запросе нет факса");
            }
            Fax fax = new Fax();
            fax.login = login;
            fax.draft = "draft".equals(attribute(faxElement, "act"));
            fax.subject = text(faxElement, "subj");
            fax.csId = text(faxElement, "faxCsId");
            for (Element r : children(faxElement, "recipient")) {
                Recipient recipient = new Recipient();
                recipient.number = r.getTextContent();
                recipient.status = fax.draft ? DRAFT : WAITING;
                fax.recipients.add(recipient);
            }
            for (Element attachment : children(faxElement, "attachment")) {
                Element include = child(attachment, "Include");
                String href = include == null ? null : attribute(include, "href");
                byte[] page = href == null ? null : parts.get(href.startsWith("cid:") ? href.substring(4) : href);
                if (page == null) {
                    throw new Refusal("Нет вложения " + href);
                }
                fax.pages.add(page);
            }
            if (fax.pages.isEmpty()) {
                throw new Refusal("Факс не содержит страниц");
            }
            if (!fax.draft && fax.recipients.isEmpty()) {
                throw new Refusal("Не указан ни один получатель");
            }
            fax.cost = fax.pages.size() * fax.recipients.size() * PAGE_PRICE;
            fax.id = nextFaxId++;
            faxes.put(fax.id, fax);
            lastFax = fax;
            return leaf("faxId", fax.id) + leaf("cost", fax.cost);
        }
        case "sendFaxRequestElement": {
            Fax fax = ownFax(login, text(request, "faxId"));
            if (fax.sent) {
                throw new Refusal("Факс " + fax.id + " уже отправлен");
            }
            if (account.balance < fax.cost) {
                throw new Refusal("Недостаточно средств на счёте: нужно " + fax.cost + ", доступно " + account.balance);
            }
            // Sending transmits nothing: it only deducts the cost from the balance and marks every
            // recipient delivered at once, with the same arrival time and all pages counted as
            // sent. A status query made right after sendFax therefore never shows a fax in
            // progress or a failed delivery.
            account.balance -= fax.cost;
            fax.sent = true;
            Date now = new Date();
            for (Recipient recipient : fax.recipients) {
                recipient.status = DELIVERED;
                recipient.arrival = now;
                recipient.pagesSent = fax.pages.size();
            }
            return "";
        }
        case "getFaxListStatusRequestElement": {
            StringBuilder list = new StringBuilder();
            SimpleDateFormat format = new SimpleDateFormat("yyyyddMMHHmmssZ");
            Element ids = child(request, "faxIdList");
            for (Element val : ids == null ? new ArrayList<Element>() : children(ids, "val")) {
                Fax fax = faxes.get(parseId(val.getTextContent()));
                if (fax == null || !fax.login.equals(login)) {
                    continue;
                }
                StringBuilder entry = new StringBuilder();
                for (Recipient recipient : fax.recipients) {
                    entry.append(element("recipient", leaf("addrRfc", recipient.number)
                            + leaf("deliveryStatus", recipient.status)
                            + (recipient.arrival == null ? "" : leaf("lastArrivalTime", format.format(recipient.arrival)))
                            + leaf("pagesTotal", fax.pages.size())
                            + leaf("pagesSent", recipient.pagesSent)
                            + leaf("description", recipient.status == DELIVERED ? "Доставлено"
                                    : recipient.status == DRAFT ? "Черновик" : "Ожидает отправки")));
                }
                list.append(element("fax", entry + leaf("faxId", fax.id)));
            }
            return list.toString();
        }
        default: { // deleteFaxRequestElement
            Fax fax = ownFax(login, text(request, "faxId"));
            if (fax.sent) {
                throw new Refusal("Факс " + fax.id + " уже отправлен, его нельзя удалить");
            }
            faxes.remove(fax.id);
            return "";
        }
        }
    }

    private Fax ownFax(String login, String id) throws Refusal {
        Fax fax = faxes.get(parseId(id));
        if (fax == null || !fax.login.equals(login)) {
            throw new Refusal("Факс " + id + " не найден");
        }
        return fax;
    }

    private static int parseId(String id) {
        try {
            return Integer.parseInt(id.trim());
        } catch (RuntimeException e) {
            return -1;
        }
    }

    /**
     * The envelope bytes of a multipart/related request (its first part), the other parts put
     * into parts by Content-ID without angle brackets; any other request is the envelope itself.
     */
    private static byte[] split(byte[] request, String contentType, Map<String, byte[]> parts) {
        Matcher m = Pattern.compile("boundary=\"?([^\";\\s]+)").matcher(contentType == null ? "" : contentType);
        if (contentType == null || !contentType.startsWith("multipart/") || !m.find()) {
            return request;
        }
        // ISO-8859-1 keeps one char per byte, so the parts come back unchanged
        String text = "\r\n" + new String(request, StandardCharsets.ISO_8859_1);
        String[] sections = text.split(Pattern.quote("\r\n--" + m.group(1)), -1);
        byte[] envelope = null;
        for (int i = 1; i < sections.length && !sections[i].startsWith("--"); i++) {
            int headersEnd = sections[i].indexOf("\r\n\r\n");
            byte[] content = sections[i].substring(headersEnd + 4).getBytes(StandardCharsets.ISO_8859_1);
            Matcher id = Pattern.compile("(?im)^Content-ID:\\s*<?([^>\\r\\n]*)>?").matcher(sections[i].substring(0, headersEnd));
            if (envelope == null) {
                envelope = content;
            } else if (id.find()) {
                parts.put(id.group(1).trim(), content);
            }
        }
        return envelope;
    }

    private static Element bodyElement(byte[] envelope) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        Element root = factory.newDocumentBuilder().parse(new ByteArrayInputStream(envelope)).getDocumentElement();
        Element body = child(root, "Body");
        if (!SOAP12.equals(root.getNamespaceURI()) || body == null || child(body, null) == null) {
            throw new IllegalArgumentException("Ожидался конверт SOAP 1.2 с запросом");
        }
        return child(body, null);
    }

    /** The first child element with that local name (any, for null), or null. */
    private static Element child(Element parent, String localName) {
        List<Element> list = children(parent, localName);
        return list.isEmpty() ? null : list.get(0);
    }

    private static List<Element> children(Element parent, String localName) {
        List<Element> list = new ArrayList<Element>();
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && (localName == null || localName.equals(n.getLocalName()))) {
                list.add((Element) n);
            }
        }
        return list;
    }

    private static String text(Element parent, String localName) {
        Element e = child(parent, localName);
        return e == null ? null : e.getTextContent();
    }

    /** An attribute by local name, whatever its namespace. */
    private static String attribute(Element e, String localName) {
        NamedNodeMap attributes = e.getAttributes();
        for (int i = 0; i < attributes.getLength(); i++) {
            if (localName.equals(attributes.item(i).getLocalName())) {
                return attributes.item(i).getNodeValue();
            }
        }
        return null;
    }

    private static String element(String name, String content) {
        return "<" + name + ">" + content + "</" + name + ">";
    }

    private static String leaf(String name, Object value) {
        return "<" + name + ">" + escape(String.valueOf(value)) + "</" + name + ">";
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static String md5(String s) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}

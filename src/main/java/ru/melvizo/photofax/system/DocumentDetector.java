/*
 * Finds the four corners of a document-like quadrilateral in an OpenCV image and returns them in
 * that image's coordinates, or null when none is found. detectCorners shrinks a copy, picks the
 * colour or gray channel whose histogram spreads most, smooths it and runs Canny. It then tries
 * detectByHough and falls back to detectByContours, first without and then with dilation. Both
 * detectors require the shape to cover about 15% of the shrunken image. A found set is put in a
 * fixed order by orderCorners and sortCornersAround and scaled back up by scalePoints.
 */
package ru.melvizo.photofax.system;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfDouble;
import org.opencv.core.MatOfFloat;
import org.opencv.core.MatOfInt;
import org.opencv.core.MatOfPoint;
import org.opencv.core.MatOfPoint2f;
import org.opencv.core.Point;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

public class DocumentDetector {

	private static final String TAG = DocumentDetector.class.getSimpleName();

	/**
	 * Works on a clone, so the input is not altered; COLOR_BGR2GRAY below expects a 3 or 4 channel
	 * image.
	 */
	public static List<Point> detectCorners(Mat image) {
		Mat gray = new Mat();
		
		Mat rgba = image.clone();
		
		Size newSize = new Size(0, 0);
		// Halves both sides until each is below 300 pixels, e.g. 1280x960 → 640x480 → 320x240 →
		// 160x120, since 320 is still at least 300; later thresholds and area limits apply to this
		// small copy.
		while (rgba.rows() >= 300 || rgba.cols() >= 300) {
			newSize = new Size(rgba.cols() / 2, rgba.rows() / 2);
			Mat resizedImage = new Mat();
			Imgproc.resize(rgba, resizedImage, newSize);
			rgba.release();
			rgba = resizedImage;
		}

		Imgproc.cvtColor(rgba, gray, Imgproc.COLOR_BGR2GRAY);

		List<Mat> channels = new ArrayList<Mat>();
		// Splitting gives one mat per channel; a fourth channel, if any, is dropped below, and the
		// gray image is appended, giving four candidates.
		for (int i = 0; i < 3; i++)
			channels.add(new Mat(rgba.height(), rgba.width(), CvType.CV_8UC1));
		Core.split(rgba, channels);
		while (channels.size() > 3)
			channels.remove(3);
		channels.add(gray);

		MatOfInt histSize = new MatOfInt( 256 );
		
		MatOfFloat ranges = new MatOfFloat( 0f, 256f );
		List<Mat> channelsHist = new ArrayList<Mat>();
		List<MatOfDouble> stdDevs = new ArrayList<MatOfDouble>();
		Mat mask = new Mat();
		
		for (int i = 0; i < channels.size(); ++i) {
			Mat h = new Mat();
			MatOfInt channel = new MatOfInt(i);
			// Histogram of candidate i over 256 bins for values 0 to 255; the standard deviation
			// across its bins is the score that picks the channel.
			Imgproc.calcHist(channels, channel, mask, h, histSize, ranges);
			channel.release();
			channelsHist.add(h);
			MatOfDouble std = new MatOfDouble();
			MatOfDouble mean = new MatOfDouble();
			Core.meanStdDev(h, mean, std);
			mean.release();
			stdDevs.add(std);
		}
		
		// Keeps the first candidate with the largest score; if every score is 0 the first channel
		// is used.
		double maxStdDev = 0.0;
		int maxStdDevIndex = 0;
		for (int i = 0; i < stdDevs.size(); ++i) {
			double[] stdDevArr = stdDevs.get(i).toArray();
			if (stdDevArr[0] > maxStdDev) {
				maxStdDev = stdDevArr[0];
				maxStdDevIndex = i;
			}
		}
		
		Mat bestChannel = channels.get(maxStdDevIndex);
		// Releases every candidate and temporary except the chosen channel, which is processed
		// further.
		for (int i = 0; i < channelsHist.size(); ++i) {
			if ( channels.get(i) != bestChannel) {
				channels.get(i).release();
			}
			channelsHist.get(i).release();
			stdDevs.get(i).release();
		}
		
		Mat canny = bestChannel.clone();
		for (int i = 0; i < 3; ++i) {
			// Three in-place 3x3 median blurs to suppress noise before edge detection.
			Imgproc.medianBlur(bestChannel, bestChannel, 3);
			Imgproc.medianBlur(canny, canny, 5);
		}
		Mat edges = new Mat();
		// Hysteresis thresholds: gradients above 300 start an edge, those above 100 extend one.
		Imgproc.Canny(bestChannel, edges, 100, 300);
		bestChannel.release();
		bestChannel = edges;
		
		List<Point> resultCorners = detectByHough(bestChannel);
		if (resultCorners == null || resultCorners.size() != 4) {
			Log.d(TAG, "Detecting via Hough failed. Trying find contours");
			// Contours are tried only when Hough gives no four points; the second call dilates the
			// edge image in place, thickening edges to close small gaps.
			resultCorners = detectByContours(bestChannel, false);
			if (resultCorners == null || resultCorners.size() != 4) {
				resultCorners = detectByContours(bestChannel, true);
			}
		}
		if (resultCorners != null && resultCorners.size() == 4) {
			resultCorners = orderCorners(resultCorners);
			// Corners were found on the shrunken edge image, so they are multiplied by original
			// over small size, e.g. 1280 / 160 = 8 along x.
			scalePoints(resultCorners, image.size(), edges.size());
		}
		else {
			resultCorners = null;
		}

		return resultCorners;
	}

	/**
	 * Searches for a Hough threshold at which the pairwise line intersections simplify to a
	 * quadrilateral, moving the threshold up or down for at most 10 passes; returns the four
	 * points unordered, or null.
	 */
	protected static List<Point> detectByHough(Mat src) {
		Mat lines = new Mat();
		int threshold = 25;
		int prevThreshold = 25;
		int step = 5;
		int houghIterationCount = 10;
		boolean fail = true;
		List<Point> results = new ArrayList<Point>();

		for (int iteration = 0; iteration < houghIterationCount; ++iteration) {
			// After the threshold reaches 0, the search resumes one below the previous threshold
			// with step 1, and stops if the step is already 1.
			if (threshold == 0) {
				if (step == 1)
					break;
				step = 1;
				threshold = prevThreshold - 1;
			}
			if (threshold < 0)
				break;

			// Resolution of 1 pixel and 1 degree; segments need threshold votes and 30 pixels of
			// length, with gaps up to 10 pixels bridged, so a higher threshold yields fewer lines.
			Imgproc.HoughLinesP(src, lines, 1, Math.PI / 180, threshold, 30, 10);
			
			// extend every segment to a line across the whole image width; a vertical one has no
			// slope, and its own two ends already give its line
			for (int i = 0; i < lines.size().height; ++i) {
				for (int j = 0; j < lines.size().width; ++j) {
					double []line = lines.get(i, j);
					if (line[0] != line[2])
						lines.put(i, j, 0, ((float)line[1] - line[3]) / (line[0] - line[2]) * (-line[0]) + line[1], 
								src.cols(), ((float)line[1] - line[3]) / (line[0] - line[2]) * (src.cols() - line[2]) + line[3]);
				}
			}
			for (int j = 0; j < lines.rows(); ++j) {
				for (int k = j + 1; k < lines.rows(); ++k) {
					// Each unordered pair of extended lines is intersected; parallel lines give
					// (-1,-1), which the bounds check drops.
					Point point = intersect(lines.get(j, 0), lines.get(k, 0));
					if (point.x >= 0 && point.x <= src.cols())
						if (point.y >= 0 && point.y <= src.rows())
							results.add(point);
				}
			}
			int nextThreshold;
			// With no intersections the threshold is lowered for more lines; if that would revisit
			// the previous threshold, step becomes 1, or the search stops when it already is.
			if (results.size() == 0) {
				if (prevThreshold == threshold - step) {
					if (step == 1)
						break;
					step = 1;
				}
				nextThreshold = threshold - step;
			}
			else {
				MatOfPoint2f toDraw = new MatOfPoint2f();
				toDraw.fromList(results);
				MatOfPoint2f approxCurve = new MatOfPoint2f();
				// Polygon through the intersection points, simplified with a tolerance of 2% of
				// its perimeter.
				Imgproc.approxPolyDP(toDraw, approxCurve, 
						Imgproc.arcLength(toDraw, true) * 0.02, true);

				toDraw.release();
				
				if (approxCurve.height() != 4) {
					// More than four vertices means too many lines, so the threshold rises, and
					// fewer means it falls; e.g. at 20 after 25 with six vertices, +5 would
					// revisit 25, so step becomes 1 and the next threshold is 21.
					int mod = (approxCurve.height() > 4) ? step: -step;
					if (threshold + mod == prevThreshold) {
						if (step == 1)
							break;
						step = 1;
						mod = mod > 0 ? 1 : -1;
					}
					nextThreshold = threshold + mod;
					results.clear();
					approxCurve.release();
				}
				else {
					fail = false;
					results.clear();
					// Ordered copy, used only for the area check.
					results = orderCorners(approxCurve.toList());
					MatOfPoint contour = new MatOfPoint();
					contour.fromList(results);
					// Limit is 15% of the image area, e.g. 160x120 gives 2880 square pixels.
					if (Imgproc.contourArea(contour) <= src.cols() * src.rows() * 0.15) {
						Log.d(TAG, String.format("Rect too small %f vs %f", 
								Imgproc.contourArea(approxCurve), src.cols() * src.rows() * 0.15));
						fail = true;
						results = new ArrayList<Point>();
						contour.release();
						approxCurve.release();
						// keep both the current and the previous threshold for the next pass
						nextThreshold = threshold;
						threshold = prevThreshold;
					}
					else {
						results = approxCurve.toList();
						approxCurve.release();
						contour.release();
						break;
					}
				}
			}
			// Example: threshold 25 with no intersections sets next to 20, so the following pass
			// runs at 20 with prevThreshold 25.
			prevThreshold = threshold;
			threshold = nextThreshold;
		}
		lines.release();

		return fail ? null : results;
	}

	/**
	 * Returns the largest four-vertex contour covering at least 15% of src, or null; with
	 * useDilate, src itself is first dilated with the default 3x3 kernel that an empty kernel
	 * selects.
	 */
	protected static List<Point> detectByContours(Mat src, boolean useDilate) {
		List<MatOfPoint> contours = new ArrayList<MatOfPoint>();
		
		if (useDilate) {
			Imgproc.dilate(src, src, new Mat());
		}
		
		Imgproc.findContours(src, contours, new Mat(), Imgproc.RETR_LIST, Imgproc.CHAIN_APPROX_SIMPLE);
		double maxArea = 0;
		int maxElementIndex = -1;
		MatOfPoint2f approxCurve = new MatOfPoint2f();
		List<List<Point>> allPoints = new ArrayList<List<Point>>();
		List<Double> areas = new ArrayList<Double>();
		// Each contour is simplified with a tolerance of 2% of its perimeter; only four-vertex
		// results that are large enough are kept, along with their areas.
		for (int i = 0; i < contours.size(); ++i) {
			MatOfPoint2f tempMat = new MatOfPoint2f(contours.get(i).toArray());
			Imgproc.approxPolyDP(tempMat, approxCurve, Imgproc.arcLength(tempMat, true) * 0.02, true);
			tempMat.release();
			if (approxCurve.total() == 4) {
				double area = Imgproc.contourArea(approxCurve);
				if (area >= src.cols() * src.rows() * 0.15) {
					allPoints.add(approxCurve.toList());
					areas.add(area);
				}
			}
			approxCurve.release();
		}
		
		// Picks the first largest area; maxElementIndex stays -1 when no candidate passed.
		for (int i = 0; i < allPoints.size(); ++i) {
			if (areas.get(i) > maxArea) {
				maxArea = areas.get(i);
				maxElementIndex = i;
			}
		}
		if (maxElementIndex == -1) {
			return null;
		}
		return allPoints.get(maxElementIndex);
	}

	protected static void scalePoints(List<Point> contour, Size dst, Size src) {
		// Scales each point in place by target over source size, so the caller's list is changed.
		double dx = dst.width / src.width;
		double dy = dst.height / src.height;
		for (int i = 0; i < contour.size(); ++i) {
			contour.get(i).x *= dx;
			contour.get(i).y *= dy;
		}
	}

	/**
	 * Sorts corners around their centroid, the mean of all their coordinates.
	 */
	protected static List<Point> orderCorners(List<Point> corners) {
		Point center = new Point(0, 0);
		for (int i = 0; i < corners.size(); ++i) {
			center.x += corners.get(i).x;
			center.y += corners.get(i).y;
		}
		center.x *= 1.0 / corners.size();
		center.y *= 1.0 / corners.size();
		corners = sortCornersAround(corners, center);
		return corners;
	}

	/**
	 * Intersects the infinite lines through two 4-value segments (x1,y1,x2,y2) and returns (-1,-1)
	 * for malformed input or parallel lines; e.g. (0,0,10,10) and (0,10,10,0) give denom -200 and
	 * numerators -1000, so the point is (5,5).
	 */
	protected static Point intersect(double[] firstLine, double[] secondLine) {
		if (firstLine == null 
				|| secondLine == null 
				|| firstLine.length != 4 
				|| secondLine.length != 4)
			return new Point(-1, -1);
		double x1 = firstLine[0],
				y1 = firstLine[1],
				x2 = firstLine[2],
				y2 = firstLine[3],
				x3 = secondLine[0],
				y3 = secondLine[1],
				x4 = secondLine[2],
				y4 = secondLine[3];
		double denom = (float) (x1 - x2) * (y3 - y4) - (y1 - y2) * (x3 - x4);
		if (denom == 0)
			return new Point(-1, -1);
		Point pt = new Point();
		pt.x = (float) (((x1 * y2 - y1 * x2) * (x3 - x4) - (x1 - x2) * (x3 * y4 - y3 * x4)) / denom);
		pt.y = (float) (((x1 * y2 - x2 * y1) * (y3 - y4) - (y1 - y2) * (x3 * y4 - y3 * x4)) / denom);
		return pt;
	}

	/**
	 * Splits points by y around the center, then moves the lowest top point down or the highest
	 * bottom point up until each side has two; with fewer than four points a side can keep under
	 * two and get(1) throws, and every caller here passes four.
	 */
	protected static List<Point> sortCornersAround(List<Point> corners, Point center) {
		List<Point> top = new ArrayList<Point>();
		List<Point> bottom = new ArrayList<Point>();
		for (int i = 0; i < corners.size(); ++i) {
			if (corners.get(i).y < center.y) {
				top.add(corners.get(i));
			}
			else {
				bottom.add(corners.get(i));
			}
		}
		while (top.size() > 2) {
			double max = Integer.MIN_VALUE;
			int maxIndex = 0;
			for (int i = 0; i < top.size(); ++i) {
				if (top.get(i).y > max) {
					max = top.get(i).y;
					maxIndex = i;
				}
			}
			Point maxPoint = top.get(maxIndex);
			top.remove(maxPoint);
			bottom.add(maxPoint);
		}
		while (bottom.size() > 2) {
			double min = Integer.MAX_VALUE;
			int minIndex = 0;
			for (int i = 0; i < bottom.size(); ++i) {
				if (bottom.get(i).y < min) {
					min = bottom.get(i).y;
					minIndex = i;
				}
			}
			Point minPoint = bottom.get(minIndex);
			bottom.remove(minPoint);
			top.add(minPoint);
		}
		// Within each pair the smaller x is left; on equal x the left corner takes the first
		// stored point and the right corner the second.
		Point tl = top.get(0).x > top.get(1).x ? top.get(1) : top.get(0);
		Point tr = top.get(0).x > top.get(1).x ? top.get(0) : top.get(1);
		Point br = bottom.get(0).x > bottom.get(1).x ? bottom.get(0) : bottom.get(1);
		Point bl = bottom.get(0).x > bottom.get(1).x ? bottom.get(1) : bottom.get(0);
		List<Point> toReturn = new ArrayList<Point>();
		// Returned order runs top-left, bottom-left, bottom-right, top-right.
		toReturn.add(tl);
		toReturn.add(bl);
		toReturn.add(br);
		toReturn.add(tr);
		return toReturn;
	}
}

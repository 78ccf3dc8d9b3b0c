package ru.melvizo.photofax.model;

import java.io.Serializable;

import ru.melvizo.photofax.soaprequest.SubmitFaxRequest.SubmitMode;

/**
 * Plain holder. The no-arg constructor leaves id and amount at 0 and mode null.
 */
public class ServicePlan implements Serializable {

	private int id;
	
	private double amount;
	
	private SubmitMode mode;
	
	public ServicePlan() {
	}

	public ServicePlan( int id, double amount, SubmitMode mode ) {
		this.id = id;
		this.amount = amount;
		this.mode = mode;
	}

	public int getId() {
		return id;
	}

	public double getAmount() {
		return amount;
	}

	public SubmitMode getMode() {
		return mode;
	}

}

package ru.melvizo.photofax.model;

import java.io.Serializable;

import ru.melvizo.photofax.soaprequest.SubmitFaxRequest.SubmitMode;

/**
 * Plain holder. The no-arg constructor leaves id and amount at 0 and level null.
 */
public class ServicePlan implements Serializable {

	private int id;
	
	private double amount;
	
	private SubmitMode level;
	
	public ServicePlan() {
	}

	public ServicePlan( int id, double amount, SubmitMode level ) {
		this.id = id;
		this.amount = amount;
		this.level = level;
	}

	public int getId() {
		return id;
	}

	public double getAmount() {
		return amount;
	}

	public SubmitMode getLevel() {
		return level;
	}

}

/*
 * Holds a mutable decimal amount and changes it in place with add, subtract, multiply and divide.
 * Every public constructor builds a BigDecimal and passes it through the private one, which rounds
 * to 2 places half-down. Each numeric operand is wrapped in a Money the same way before use, so it
 * is also rounded to 2 places.
 */
package com.netflix.apputils;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class Money {
	private BigDecimal amount = null;
	
	private BigDecimal getAmount() {		
		return amount;
	}
	
	private Money(BigDecimal amount) {
		this.amount = amount;
		if (amount != null) {
			// Half-down sends a tie toward zero: Money(0.125) holds 0.12 and Money(0.375) holds
			// 0.37.
			this.amount = amount.setScale(2, RoundingMode.HALF_DOWN);
		}
	}
	
	public Money(int amount) {
		this(new BigDecimal(amount));
	}
	
	public Money(float amount) {
		this(new BigDecimal(amount));
	}
	
	public Money(double amount) {
		this(new BigDecimal(amount));
	}
		
	public Money(long amount) {
		this(new BigDecimal(amount));
	}
	
	/**
	 * The divisor is itself rounded to 2 places first, and the quotient is rounded half-down to 2
	 * places, so 10.00 divided by 3 gives 3.33. A divisor that rounds to zero, such as 0.001,
	 * makes BigDecimal throw ArithmeticException.
	 */
	private void divide(Money divisor) {
		// when we divide, we want to round to 2 decimal places.
		this.amount = this.amount.divide(divisor.getAmount(),
										 2, RoundingMode.HALF_DOWN);
	}
	
	public void divide(int divisor) {
		this.divide(new Money(divisor));
	}
	
	public void divide(double divisor) {
		this.divide(new Money(divisor));
	}
		
	public void divide(float divisor) {
		this.divide(new Money(divisor));
	}
	
	/**
	 * No rounding follows, so the scales add: 10.00 times 1.5 (held as 1.50) gives 15.0000.
	 */
	private void multiply(Money multiplier) {		
		this.amount = this.amount.multiply(multiplier.getAmount());
	}
	
	public void multiply(int multiplier) {
		this.multiply(new Money(multiplier));
	}
	
	public void multiply(double multiplier) {
		this.multiply(new Money(multiplier));
	}
		
	public void multiply(float multiplier) {
		this.multiply(new Money(multiplier));
	}
	
	public void add(Money augend) {
		this.amount = this.amount.add(augend.getAmount());
	}
	
	public void add(int augend) {
		this.add(new Money(augend));
	}
	
	public void add(double augend) {
		this.add(new Money(augend));
	}
		
	public void add(float augend) {
		this.add(new Money(augend));
	}	
	
	public void subtract(Money subtrahend) {
		this.amount = this.amount.subtract(subtrahend.getAmount());
	}
	
	public void subtract(int subtrahend) {
		this.subtract(new Money(subtrahend));
	}
	
	public void subtract(double subtrahend) {
		this.subtract(new Money(subtrahend));
	}
		
	public void subtract(float subtrahend) {
		this.subtract(new Money(subtrahend));
	}	
		
	public int getIntValue() {
		return this.amount.intValue();
	}
	
	public double getDoubleValue() {
		return this.amount.doubleValue();
	}
	
	public Double getDouble() {
		return new Double(this.amount.doubleValue());
	}
	
	public Float getFloat() {
		return new Float(this.amount.floatValue());
	}
	
	public float getFloatValue() {
		return this.amount.floatValue();
	}
	
	public String toString() {
		return this.amount.toString();
	}

}

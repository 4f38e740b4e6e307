/*
 * Integer codes for a blinds choice; CHOICE_NOT_TURNED shares the value 1 with CHOICE_HERE, so the
 * two cannot be told apart by value.
 */
package com.drarivex.homecoach.engine.types;

public class BlindsChoice {
	public final static int CHOICE_MISSED = -1;
	public final static int CHOICE_TURNED = 0;
	public final static int CHOICE_HERE = 1;
	
	public final static int CHOICE_NOT_TURNED = 1; //1 = hasntturned
}

/*
 * Declares no fields or methods; an instance carries no data.
 */
package com.drarivex.core.engine.types;

public class EmptyJson {

}

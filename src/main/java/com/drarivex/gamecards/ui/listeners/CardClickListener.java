/*
 * Callback for a card tap, given the tapped card's position.
 */
package com.drarivex.gamecards.ui.listeners;

public interface CardClickListener {
	public void onClickCard(int pos);
}

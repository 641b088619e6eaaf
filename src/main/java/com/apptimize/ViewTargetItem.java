/*
 * A ViewTarget for an item at a position. It passes null as the superclass's third argument and
 * keys the view by its class, a fixed tag name and the position.
 */
package com.apptimize;

import android.view.View;

public class ViewTargetItem extends ViewTarget {
	private Integer position;
	private final static String tagName = decode("");

    public ViewTargetItem(View view, TrackableNode target, Integer position, ComponentFactory componentFactory) {
		super(view, target, null, componentFactory);
		this.position = position;
		// Runs after the position is stored, so createKey sees the new value. setPosition repeats
		// this order.
		refresh();
	}

	/**
	 * Decodes an obfuscated string constant.
	 */
	private static String decode(String value) {
		// Same scheme as other decoders, with keys 102, 59, 64, 81 and 23 chosen by index mod 5.
		char[] chars = value.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
				case 0:
					key = 102;
					break;
				case 1:
					key = 59;
					break;
				case 2:
					key = 64;
					break;
				case 3:
					key = 81;
					break;
				default:
					key = 23;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}

	public void setPosition(Integer position) {
		this.position = position;
		refresh();
	}

	@Override
	protected ViewKey createKey(View view) {
		// The position may be null, since it is a boxed Integer.
		return ViewFinder.find(view.getClass(), tagName, position);
	}
}

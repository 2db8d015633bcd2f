package com.bribevan.antenna;

import java.util.Locale;

import net.minecraft.util.StringRepresentable;

/**
 * What an Imag Antenna does with the phase liquid of the block it stands on:
 *  - SEND:    only supplies phase liquid to other antennas
 *  - RECEIVE: only takes phase liquid from other antennas
 *  - STORAGE: both: supplies receivers and takes from senders
 */
public enum AntennaMode implements StringRepresentable {
	SEND,
	RECEIVE,
	STORAGE;

	/**
	 * Locale.ROOT keeps the lowercase form the same under any default locale. This string is both
	 * the block state value and the translation key suffix.
	 */
	private final String name = name().toLowerCase(Locale.ROOT);

	@Override
	public String getSerializedName() {
		return this.name;
	}

	public String translationKey() {
		return "message.bribevan.imag_antenna.mode." + this.name;
	}

	/** Whether this mode supplies phase liquid from its support. */
	public boolean gives()  {
		return this != RECEIVE;
	}

	/** Whether this mode accepts phase liquid into its support. */
	public boolean takes() {
		return this != SEND;
	}

	public AntennaMode next() {
		AntennaMode[] all = AntennaMode.values();
		// Cycles in declaration order: SEND, then RECEIVE, then STORAGE, then back to SEND.
		// Reordering the constants changes the right-click cycle.
		return all[(this.ordinal() + 1) % all.length];
	}
}

/*
 * Keeps per-story counters as nullable Integers, and each getter returns 0 for a counter that was
 * never set; the static stringFromStats turns a count into a short label.
 */
package com.evsalix.model;

import java.io.Serializable;

public class StoryStats implements Serializable {
	Integer fallback;
	Integer looped;
	Integer loved;
	Integer played;
	Integer intv;
	Integer piuuno;
	/**
	 * A missing value reads as 0, so callers can do arithmetic on the result without a null check.
	 */
	public Integer getFallback() {
		return fallback != null ? fallback : 0;
	}
	public void setFallback(Integer fallback) {
		this.fallback = fallback;
	}
	public Integer getLooped() {
		return looped !=null ? looped: 0;
	}
	public void setLooped(Integer looped) {
		this.looped = looped;
	}
	public Integer getLoved() {
		return loved != null? loved :0;
	}
	public void setLoved(Integer loved) {
		this.loved = loved;
	}
	public Integer getPlayed() {
		return played != null ? played: 0;
	}
	public void setPlayed(Integer played) {
		this.played = played;
	}

	public Integer getIntv() {
		return intv != null ? intv : 0;
	}

	public void setIntv(Integer intv) {
		this.intv = intv;
	}

	public Integer getPiuuno() {
		return piuuno != null? piuuno:0;
	}

	public void setPiuuno(Integer piuuno) {
		this.piuuno = piuuno;
	}

	/**
	 * Uses strict comparisons, so 1000 gives "1000" and 1500 gives 1500/1000f = 1.5, shown as
	 * "1.5k"; 2500000 gives "2.5M". Zero or a negative count leaves the string empty, and the
	 * decimal mark follows the default locale.
	 */
	public static String stringFromStats(int stat) {
		String string = "";
		if (stat > 1000000) {
			string = String.format("%.1fM", (stat / 1000000f));
		} else if (stat > 1000) {
			string = String.format("%.1fk", (stat / 1000f));
		} else if (stat > 0) {
			string = String.format("%d", stat);
		}
		return string;
	}

}

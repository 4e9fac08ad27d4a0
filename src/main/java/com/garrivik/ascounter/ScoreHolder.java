package com.garrivik.ascounter;

import java.util.Comparator;
import java.util.Date;

import org.simpleframework.xml.Default;
import org.simpleframework.xml.DefaultType;

/**
 * One round: its ends (Passe) with their hits (Treffer), the archer's name, the date and the
 * weather. Saved as Gson JSON (.ascj); old rounds were written by Simple XML (.asc).
 */
@Default(value = DefaultType.FIELD, required = false)
public class ScoreHolder {
	public boolean isfita;
	public String Name;
	public Date Datum;
	public Weather Wetter;
	/**
	 * 6 ends of 6 arrows outdoors (Fita), 10 ends of 3 arrows indoors.
	 */
	public Passe[] passen;
	public int TrefferCount;

	public ScoreHolder() {
		this(false);
	}

	public ScoreHolder(boolean isfita) {
		this.isfita = isfita;
		passen = new Passe[isfita ? 6 : 10];
		for (int i = 0; i < passen.length; i++) {
			passen[i] = new Passe(isfita ? 6 : 3);
		}
	}

	/**
	 * Puts the hit into the next free slot, end after end. A hit past the last end is ignored.
	 */
	public void AddTreffer(Passe.Treffer t) {
		int perPasse = passen[0].treffer.length;
		if (TrefferCount >= passen.length * perPasse) {
			return;
		}
		passen[TrefferCount / perPasse].treffer[TrefferCount % perPasse] = t;
		TrefferCount++;
	}

	/**
	 * Removes the last hit; does nothing on an empty round.
	 */
	public void DelTreffer() {
		if (TrefferCount == 0) {
			return;
		}
		TrefferCount--;
		int perPasse = passen[0].treffer.length;
		passen[TrefferCount / perPasse].treffer[TrefferCount % perPasse] = null;
	}

	@Default(value = DefaultType.FIELD, required = false)
	public static class Passe {
		public Treffer[] treffer;

		public Passe() {
		}

		public Passe(int arrows) {
			treffer = new Treffer[arrows];
		}

		/**
		 * One arrow: where it hit, in percent of the target's width, and its score. An X is
		 * stored as Ringzahl 10 with isX set.
		 */
		@Default(value = DefaultType.FIELD, required = false)
		public static class Treffer implements Comparable<Treffer> {
			public double cordX;
			public double cordY;
			public int Ringzahl;
			public boolean isX;

			/**
			 * The score sheet's order: highest first, an X before a plain 10.
			 */
			@Override
			public int compareTo(Treffer o) {
				if (Ringzahl != o.Ringzahl) {
					return o.Ringzahl - Ringzahl;
				}
				return (o.isX ? 1 : 0) - (isX ? 1 : 0);
			}

			/**
			 * The same order for an end's slots, where an empty slot is null and comes last.
			 */
			public static final Comparator<Treffer> SLOTS = new Comparator<Treffer>() {
				@Override
				public int compare(Treffer a, Treffer b) {
					return a == null ? (b == null ? 0 : 1) : b == null ? -1 : a.compareTo(b);
				}
			};
		}
	}

	/**
	 * The weather at the round, as the weather service reported it.
	 */
	@Default(value = DefaultType.FIELD, required = false)
	public static class Weather {
		public Location location = new Location();
		public String description;
		public double temperature;
		public int humidity;
		public double pressure;
		public double windSpeed;
		public int clouds;

		@Default(value = DefaultType.FIELD, required = false)
		public static class Location {
			public String city;
			/**
			 * Seconds since 1970, as the weather service sends them.
			 */
			public long sunrise;

			public long getSunrise() {
				return sunrise;
			}
		}

		public String GetReadable() {
			return "Ort: " + location.city + "\n"
					+ "Wetter: " + description + "\n"
					+ "Temperatur: " + temperature + " °C\n"
					+ "Luftfeuchtigkeit: " + humidity + " %\n"
					+ "Luftdruck: " + pressure + " hPa\n"
					+ "Wind: " + windSpeed + " m/s\n"
					+ "Bewölkung: " + clouds + " %";
		}
	}
}

package org.knime.core.data.date;

import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;

import org.knime.core.data.DataCell;
import org.knime.core.data.DataType;

/** Stand-in for KNIME's (legacy) DateAndTimeCell: a UTC instant with flags for its date, time and milliseconds. */
public final class DateAndTimeCell extends DataCell implements DateAndTimeValue {

	private static final long serialVersionUID = 1L;

	public static final DataType TYPE = DataType.getType(DateAndTimeCell.class);

	private final long m_millis;

	private final boolean m_date;

	private final boolean m_time;

	private final boolean m_ms;

	public DateAndTimeCell(final long utcMillis, final boolean hasDate, final boolean hasTime,
			final boolean hasMillis) {
		m_millis = utcMillis;
		m_date = hasDate;
		m_time = hasTime;
		m_ms = hasMillis;
	}

	@Override
	public long getUTCTimeInMillis() {
		return m_millis;
	}

	@Override
	public boolean hasDate() {
		return m_date;
	}

	@Override
	public boolean hasTime() {
		return m_time;
	}

	@Override
	public boolean hasMillis() {
		return m_ms;
	}

	@Override
	public String toString() {
		String f = (m_date ? "yyyy-MM-dd" : "") + (m_date && m_time ? "'T'" : "") + (m_time ? "HH:mm:ss" : "")
				+ (m_time && m_ms ? ".SSS" : "");
		return DateTimeFormatter.ofPattern(f).format(Instant.ofEpochMilli(m_millis).atOffset(ZoneOffset.UTC));
	}

	@Override
	protected boolean equalsDataCell(final DataCell dc) {
		DateAndTimeCell o = (DateAndTimeCell) dc;
		return o.m_millis == m_millis && o.m_date == m_date && o.m_time == m_time && o.m_ms == m_ms;
	}

	@Override
	public int hashCode() {
		return Long.hashCode(m_millis);
	}
}

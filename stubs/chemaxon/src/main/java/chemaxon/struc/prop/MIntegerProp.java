package chemaxon.struc.prop;

import chemaxon.struc.MProp;

/** Stand-in for the library's int molecule property. */
public class MIntegerProp extends MProp {

	private static final long serialVersionUID = 1L;

	private final int m_value;

	/** @param value the value */
	public MIntegerProp(final int value) {
		m_value = value;
	}

	@Override
	public Object getPropValue() {
		return m_value;
	}
}

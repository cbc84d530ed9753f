package chemaxon.struc.prop;

import chemaxon.struc.MProp;

/** Stand-in for the library's String molecule property. */
public class MStringProp extends MProp {

	private static final long serialVersionUID = 1L;

	private final String m_value;

	/** @param value the value */
	public MStringProp(final String value) {
		m_value = value;
	}

	@Override
	public Object getPropValue() {
		return m_value;
	}
}

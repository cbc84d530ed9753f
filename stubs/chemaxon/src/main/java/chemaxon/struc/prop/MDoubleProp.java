package chemaxon.struc.prop;

import chemaxon.struc.MProp;

/** Stand-in for the library's double molecule property. */
public class MDoubleProp extends MProp {

	private static final long serialVersionUID = 1L;

	private final double m_value;

	/** @param value the value */
	public MDoubleProp(final double value) {
		m_value = value;
	}

	@Override
	public Object getPropValue() {
		return m_value;
	}
}

package chemaxon.struc.prop;

import chemaxon.struc.MProp;

/** Stand-in for the library's double[] molecule property. */
public class MDoubleArrayProp extends MProp {

	private static final long serialVersionUID = 1L;

	private final double[] m_value;

	/** @param value the value */
	public MDoubleArrayProp(final double[] value) {
		m_value = value.clone();
	}

	@Override
	public Object getPropValue() {
		return m_value.clone();
	}
}

package org.knime.core.node.property.hilite;

import java.util.Set;

import org.knime.core.data.RowKey;

/** Stand-in for KNIME's HiLiteMapper: maps a key to a set of keys on the other side of a translator. */
public interface HiLiteMapper {

	Set<RowKey> getKeys(RowKey key);

	Set<RowKey> keySet();
}

package com.evnolia.ars.crs;

/**
 * tag element name to data
 *
 */
public interface IelementToMessageTable {
    /** create a value for an element */
    void map(String element, MessageTable table);
}

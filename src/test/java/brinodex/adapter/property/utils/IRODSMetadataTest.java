/*
 * Checks that IRODSMetadata survives a round trip through its MetadataDocument. The rebuilt object
 * must keep the name and both value units, and a value unit added afterwards must join them.
 */
package brinodex.adapter.property.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

import brinodex.webdav.xmlbeans.irods.MetadataDocument;

public class IRODSMetadataTest
{
	@Test
	public void documentRoundTripKeepsNameAndValueUnitsAndTakesMore()
	{
		IRODSMetadata size = new IRODSMetadata("size");
		size.setValueUnit(IRODSMetadata.createValueUnit("42", "MB"));
		size.setValueUnit(IRODSMetadata.createValueUnit("3"));
		IRODSMetadata back = new IRODSMetadata(size.getMetadataDocument());
		assertEquals("size", back.getName());
		assertEquals("42", back.getValueUnits().get(0).getValue());
		assertEquals("MB", back.getValueUnits().get(0).getUnit());
		// The second value unit was made without a unit, so its unit element is expected to be
		// unset.
		assertFalse(back.getValueUnits().get(1).isSetUnit());
		back.setValueUnit(IRODSMetadata.createValueUnit("7"));
		MetadataDocument.Metadata m = back.getMetadataDocument().getMetadata();
		assertEquals(3, m.sizeOfValueUnitArray());
		assertEquals("7", m.getValueUnitArray(2).getValue());
	}
}

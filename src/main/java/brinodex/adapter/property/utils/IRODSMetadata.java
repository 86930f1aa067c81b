/*
 * Holds one named metadata entry with its list of value/unit pairs and converts it to and from the
 * XMLBeans MetadataDocument form. Pairs are gathered through the setters, and getMetadataDocument
 * copies the current name and list into a fresh document each time it is called.
 */
package brinodex.adapter.property.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import brinodex.webdav.xmlbeans.irods.MetadataDocument;
import brinodex.webdav.xmlbeans.irods.ValueUnitDocument;
import brinodex.webdav.xmlbeans.irods.ValueUnitDocument.ValueUnit;

public class IRODSMetadata
{
	private String name;
	private List<ValueUnit> data;
	
	
	/**
	 * Constructor
	 * @param name
	 */
	public IRODSMetadata(String name)
	{
		this.name = name;
		this.data = new ArrayList<ValueUnit>();		
	}
	
	/**
	 * Constructor
	 * @param metadata
	 */
	public IRODSMetadata(MetadataDocument metadata)
	{
		this.name = metadata.getMetadata().getName();
		// The XML array is copied into a growable list so that later setValueUnit or setValueUnits
		// calls can append to it.
		this.data = new ArrayList<ValueUnit>(Arrays.asList(metadata.getMetadata().getValueUnitArray()));		
	}
	
	public String getName()
	{
		return this.name;
	}
	public void setName(String name)
	{
		this.name = name;
	}
	public List<ValueUnit> getValueUnits()
	{
		// Returns the internal list itself, so a caller's edits show up in the next
		// getMetadataDocument.
		return this.data;
	}
	public void setValueUnit(ValueUnit vu)
	{
		this.data.add(vu);
	}
	public void setValueUnits(List<ValueUnit> vu)
	{
		this.data.addAll(vu);
	}
	public MetadataDocument getMetadataDocument()
	{
		MetadataDocument md = MetadataDocument.Factory.newInstance();
		MetadataDocument.Metadata m = MetadataDocument.Metadata.Factory.newInstance();
		
		m.setName(name);
		m.setValueUnitArray(data.toArray(new ValueUnit[0]));
		md.setMetadata(m);
		return md;
	}
	
	public static ValueUnit createValueUnit(String value, String unit)
	{
		ValueUnit vu = ValueUnitDocument.ValueUnit.Factory.newInstance();
		vu.setValue(value);
		vu.setUnit(unit);
		return vu;
	}
	
	/**
	 * The unit is left unset on the new element.
	 */
	public static ValueUnit createValueUnit(String value)
	{
		ValueUnit vu = ValueUnitDocument.ValueUnit.Factory.newInstance();
		vu.setValue(value);
		return vu;
	}
}

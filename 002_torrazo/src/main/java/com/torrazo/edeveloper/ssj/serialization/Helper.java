package com.torrazo.edeveloper.ssj.serialization;

import java.io.InputStream;
import java.net.URL;

import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilderFactory;

import org.idoox.wasp.serialization.SerializationRepository;
import org.idoox.xml.schema.Schema;
import org.idoox.xml.schema.SchemaException;
import org.idoox.xml.schema.Type;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Shared by the serializer and the deserializer: reads the schema from the .xmap files and makes
 * their contexts.
 */
class Helper
{
	static final SerializationRepository serializationRepository = new SerializationRepository();

	/**
	 * Reads one or more .xmap URLs, separated by ';'. An .xmap is a root element holding one
	 * <type class="..." namespace="..." name="..."/> per class made for a schema type.
	 */
	static Schema parseSchemas(String xmaps) throws SchemaException
	{
		Schema schema = new Schema();
		String[] urls = xmaps.split(";");
		for (int i = 0; i < urls.length; i++)
		{
			try
			{
				InputStream in = new URL(urls[i]).openStream();
				NodeList types;
				try
				{
					types = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getElementsByTagName("type");
				}
				finally
				{
					in.close();
				}
				for (int j = 0; j < types.getLength(); j++)
				{
					Element type = (Element) types.item(j);
					schema.addType(type.getAttribute("class"), new Type(new QName(type.getAttribute("namespace"), type.getAttribute("name")), (short) 0));
				}
			}
			catch (Exception e)
			{
				throw new SchemaException("The schema " + urls[i] + " can't be read", e);
			}
		}
		return schema;
	}
}

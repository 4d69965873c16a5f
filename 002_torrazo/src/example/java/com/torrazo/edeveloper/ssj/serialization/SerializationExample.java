package com.torrazo.edeveloper.ssj.serialization;

import java.io.File;
import java.nio.file.Files;

import javax.xml.namespace.QName;

/**
 * Serializes a bean with the schema of an .xmap, as the generated service does for a complex
 * argument, then reads the XML back.
 */
public class SerializationExample
{
	public static class Order
	{
		public String item;
		public int quantity;
	}

	public static void main(String[] args) throws Exception
	{
		File xmap = File.createTempFile("order", ".xmap");
		xmap.deleteOnExit();
		Files.writeString(xmap.toPath(), "<xmap><type class=\"" + Order.class.getName() + "\" namespace=\"urn:example\" name=\"Order\"/></xmap>");
		String map = xmap.toURI().toString();

		Order order = new Order();
		order.item = "pencil";
		order.quantity = 12;
		String xml = new XMLInstanceSerializer(map).serialize(order, new QName("urn:example", "order"));
		System.out.println("serialized:   " + xml);

		Order back = (Order) new XMLInstanceDeserializer(map).deserialize(xml, Order.class);
		System.out.println("read back:    item=" + back.item + ", quantity=" + back.quantity);
	}
}

package com.torrazo.edeveloper.ssj.serialization;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Objects;

import javax.xml.namespace.QName;

import org.idoox.xml.schema.SchemaException;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class XMLInstanceSerializerTest
{
	public static class Bean
	{
		public String name;
		public int count;

		public Bean()
		{
		}

		Bean(String name, int count)
		{
			this.name = name;
			this.count = count;
		}

		public boolean equals(Object o)
		{
			return o instanceof Bean && ((Bean) o).count == count && Objects.equals(((Bean) o).name, name);
		}

		public int hashCode()
		{
			return count;
		}
	}

	@TempDir
	Path dir;

	private String xmap(String name, String text) throws Exception
	{
		return Files.writeString(dir.resolve(name), text).toUri().toString();
	}

	private String beanXmap() throws Exception
	{
		return xmap("mg.xmap", "<xmap><type class=\"" + Bean.class.getName() + "\" namespace=\"urn:test\" name=\"Bean\"/></xmap>");
	}

	@Test
	void beanGoesToXmlAndBack() throws Exception
	{
		String map = beanXmap();
		Bean bean = new Bean("a < b & \u00e9", 7);
		String xml = new XMLInstanceSerializer(map).serialize(bean, new QName("urn:test", "item"));
		assertEquals(bean, new XMLInstanceDeserializer(map).deserialize(xml, Bean.class), xml);
	}

	@Test
	void streamFormReadsTheElement() throws Exception
	{
		String map = beanXmap();
		Bean bean = new Bean("x", -3);
		String xml = new XMLInstanceSerializer(map).serialize(bean, "item");
		Object[] read = new XMLInstanceDeserializer(map).deserialize(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)), new Class[] {Bean.class});
		assertArrayEquals(new Object[] {bean}, read);
	}

	@Test
	void missingOrMalformedXmapGivesSchemaException() throws Exception
	{
		String map = beanXmap();
		assertThrows(SchemaException.class, () -> new XMLInstanceSerializer(dir.resolve("none.xmap").toUri().toString()));
		assertThrows(SchemaException.class, () -> new XMLInstanceDeserializer(map + ";" + xmap("bad.xmap", "<xmap><type")));
	}
}

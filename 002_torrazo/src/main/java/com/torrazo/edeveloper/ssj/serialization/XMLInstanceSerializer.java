package com.torrazo.edeveloper.ssj.serialization;

import com.idoox.xml.XmlWriter;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;

import javax.xml.namespace.QName;

import org.idoox.util.RuntimeWrappedException;
import org.idoox.wasp.Context;
import org.idoox.wasp.serialization.SchemaContext;
import org.idoox.wasp.serialization.SerializationChain;
import org.idoox.wasp.serialization.SerializationContext;
import org.idoox.wasp.serialization.XMLSerializer;
import org.idoox.wasp.tools.java2schema.Java2Schema;
import org.idoox.wasp.tools.java2schema.Java2SchemaFactory;
import org.idoox.xml.TokenWriterFactory;
import org.idoox.xml.schema.Member;
import org.idoox.xml.schema.Schema;
import org.idoox.xml.schema.SchemaException;
import org.idoox.xml.schema.Type;

/**
 * This is helper class for serialization of java object to xml string.
 *
 */
public class XMLInstanceSerializer
{

	/** QName of the XML Schema anyType. */
	private final static QName anyType = new QName("http://www.w3.org/2001/XMLSchema", "anyType");

	/** Token writer factory. */
	private static TokenWriterFactory tokenWriterFactory;

	/** Java2Schema instance. */
	private static Java2Schema java2Schema;

	/** Actual schema. */
	private Schema schema;

	/** Context containing actual schema and object which should be serialized.*/
	private SerializationContext context;

	/**
	 * Obtains the token writer factory and the Java2Schema instance.
	 */
    static
    {
        init();
    }

    private static void init()
    {
        // Runs from the static block; it reinitializes only if either field is missing. A failure
        // wraps the cause and makes class initialization fail.
        if(tokenWriterFactory == null || java2Schema == null)
            try
            {
                tokenWriterFactory = (TokenWriterFactory) Context.getInstance("org.idoox.xml.TokenWriterFactory");
                java2Schema = Java2SchemaFactory.newJava2Schema();
            } catch (Exception e)
            {
                throw new RuntimeWrappedException(e);
            }

    }

	/**
	 * Constructor. Constructs serializator from array of schema *.xmap (one or more).
	 *
	 * @param  xmaps              Schema *.xmap file.
	 * @throws SchemaException    the specified schema is not valid
	 */
	public XMLInstanceSerializer(String xmaps) throws SchemaException
	{

		//Parse schemas from xmaps string
		schema = Helper.parseSchemas(xmaps);
		// One context per instance is shared by every serialize call on that instance.
		context = Helper.serializationRepository.createSerializationContext(null, null);
		context.setSchema(schema, true); //set schema to context
	}


	/**
	 * Serialize java object to OutputStream.
	 *
	 * @param  	stream	OutputStream where java object will be serialized.
	 * @param 	toSerialize	Java object to serialize.
	 * @param 	name	QName of java object that will be serialized.
	 * @throws Exception
	 */
	public void serialize(OutputStream stream, final Object toSerialize, QName name)
		throws Exception
	{
		// The writer comes from the shared static factory and is handed back at the end.
		XmlWriter writer = (XmlWriter) XMLInstanceSerializer.tokenWriterFactory.getTokenWriter(stream);

		//put member construct to current context
		final SchemaContext.State state = context.putSchemaConstruct(new Member (name,
			new Type(XMLInstanceSerializer.anyType, (short) 39)));

		// The chain is chosen from the object's runtime class, so a null toSerialize throws a
		// NullPointerException here.
		SerializationChain serializationChain = context.getSerializationChain(toSerialize.getClass());
		XMLSerializer xmlSerializer = (XMLSerializer) serializationChain.getNextSerializerAs("systinet:xmlser/1.0");
		try
		{
			xmlSerializer.serialize(writer, toSerialize, context, serializationChain);
		}
		finally
		{
			//release serialization chain
			context.releaseSerializationChain(serializationChain);
			// Leaving the state restores the context for the next serialize call on this instance,
			// also after a failed one.
			context.leave(state);
		}
		//flush buffer
		writer.flush();

		// The writer is returned to the factory only after the flush, so buffered output has
		// already reached the stream.
		tokenWriterFactory.releaseTokenWriter(writer);
	}

	/**
	 * Serialize java object to string.
	 *
	 * @param  	toSerialize	Java object to serialize.
	 * @param 	name	Name of java object that will be serialized.
	 * @return 			String which contains serialized java object.
	 * @throws Exception
	 */
	public String serialize(Object toSerialize, String name)
		throws Exception
	{
		ByteArrayOutputStream os= new ByteArrayOutputStream ();
		// The plain name becomes a QName with no namespace.
		serialize(os, toSerialize, new QName(name));
		// The collected bytes are decoded as UTF-8.
		return os.toString("UTF-8");
	}

	/**
	 * Serialize java object to string.
	 *
	 * @param  	toSerialize	Java object to serialize.
	 * @param 	name	QName of java object that will be serialized.
	 * @return 			String which contains serialized java object.
	 * @throws Exception
	 */
	public String serialize(Object toSerialize, QName name)
		throws Exception
	{
		ByteArrayOutputStream os= new ByteArrayOutputStream ();
		serialize(os, toSerialize,name);
		return os.toString("UTF-8");

	}


}

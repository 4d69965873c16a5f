package com.torrazo.edeveloper.ssj.serialization;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.xml.namespace.QName;

import org.idoox.util.RuntimeWrappedException;
import org.idoox.wasp.Context;
import org.idoox.wasp.serialization.DeserializationChain;
import org.idoox.wasp.serialization.DeserializationContext;
import org.idoox.wasp.serialization.SchemaContext;
import org.idoox.wasp.serialization.XMLDeserializer;
import org.idoox.xml.Token;
import org.idoox.xml.Tokenizer;
import org.idoox.xml.TokenizerFactory;
import org.idoox.xml.schema.Member;
import org.idoox.xml.schema.Schema;
import org.idoox.xml.schema.Type;

/**
 * This is helper class for deserialization of xml instance to java type.
 */
public class XMLInstanceDeserializer
{

	/** QName of the XML Schema anyType. */
	private static QName anyType = new QName("http://www.w3.org/2001/XMLSchema", "anyType");

	/** Tokenizer factory. */
	private static TokenizerFactory tokenizerFactory;

	/** Context containing actual schema and object which should be deserialized.*/
	private DeserializationContext deserializationContext;

	/** Actual schema. */
	private Schema schema;

	/**
	 * Obtains the tokenizer factory.
	 */
	static
	{
		// If the factory cannot be obtained, class initialization fails and every later use of
		// this class throws.
		try
		{
			tokenizerFactory = (TokenizerFactory) Context.getInstance("org.idoox.xml.TokenizerFactory");
		}
		catch (Exception e)
		{
			throw new RuntimeWrappedException(e);
		}
	}

	/**
	 * Constructor. Constructs deserializator from array of schema *.xmap (one or more).
	 *
	 * @param  xmaps              Schema *.xmap file.
	 * @throws SchemaException    the specified schema is not valid
	 */
	public XMLInstanceDeserializer(String xmaps) throws Exception
	{
		// Schema-mapped classes are resolved through the system class loader; the two-argument
		// constructor takes a different loader.
		this(xmaps, ClassLoader.getSystemClassLoader());

	}

    /**
     * Constructor. Constructs deserializator from array of schema *.xmap (one or more).
     *
     * @param  xmaps              Schema *.xmap file.
     * @param  classLoader        Classloader that is used to load the class corresponding to XML Schema simple or complex types.
     * @throws SchemaException    the specified schema is not valid
     */
    public XMLInstanceDeserializer(String xmaps, ClassLoader classLoader) throws Exception
    {
        //Parse schemas from xmaps string
        schema = Helper.parseSchemas(xmaps);
        // One context is created per instance and reused by every deserialize call on it, so those
        // calls share its schema and state.
        deserializationContext = Helper.serializationRepository.createDeserializationContext(null, null);
        deserializationContext.setClassLoader(classLoader);
        deserializationContext.setSchema(schema, true); //set schema to context

    }

	/**
	 * Extract array of java object from xml instance.
	 *
	 * @param  xml         String containing instance.
	 * @param  objectTypes Array of java classes which are expected in xml instance.
	 * @return Deserialized object from input stream.
	 */
	public Object[] deserialize(String xml, Class[] objectTypes) throws Exception
	{
		// The string is encoded as UTF-8 and the tokenizer reads those bytes.
		ByteArrayInputStream bais = new ByteArrayInputStream (xml.getBytes("UTF-8"));
		return deserialize(bais, objectTypes);

	}

	/**
	 * Extract java object from xml instance.
	 *
	 * @param  xml         String containing instance.

	 * @param  objectType Java class which is expected in xml instance.
	 * @return Deserialized object from input stream.
	 */
	public Object deserialize(String xml, Class objectType) throws Exception
	{
		Class[] objectTypes = new Class[]{objectType};
		ByteArrayInputStream bais = new ByteArrayInputStream (xml.getBytes("UTF-8"));
		// Wraps the class in a one-slot array and returns the single result.
		return deserialize(bais, objectTypes)[0];
	}
	/**
	 * Extract array of java object from xml instance.
	 *
	 * @param  stream         Input stream from where contents will be deserialized.
	 * @param  objectTypes Array of java classes which are expected in xml instance.
	 * @return Deserialized object from input stream.
	 */
	public Object[] deserialize(InputStream stream, Class[] objectTypes) throws Exception
	{
		//create tokenizer from inputstream
		Tokenizer tokenizer = XMLInstanceDeserializer.tokenizerFactory.getTokenizer(stream);

		return deserialize(tokenizer, objectTypes);
	}

	/**
	 * Extract array of java object from xml instance.
	 *
	 * @param  tokenizer         Tokenizer from where objects will be deserialized.
	 * @param  objectTypes Array of java classes which are expected in xml instance.
	 * @return Deserialized objects from tokenizer.
	 */
	private Object[] deserialize(Tokenizer tokenizer, Class[] objectTypes) throws Exception
	{
	    // Reads one element per entry of objectTypes from consecutive elements, in order; the
	    // result has the same length and order. With an empty array nothing is deserialized and an
	    // empty array is returned.
	    final Token token;
		final Object[] toReturn;
		SchemaContext.State subState;
        Type schemaType;
		//set to beginning of xml instance
		tokenizer.next();

		toReturn = new Object[objectTypes.length];
		token = new Token();
		// 2 is the tokenizer state for the beginning of an element
		if (tokenizer.currentState() != 2) System.err.println ("Error: Unknown position!");

		for (int i=0; i<objectTypes.length; i++)
		{
			//read new token from xml instance
			tokenizer.readToken(token);
			schemaType = null;

            //Try to get type for actual java class
            if (objectTypes[i] != null)schemaType = deserializationContext.getSchema().getSchemaType(objectTypes[i].getName());
            // Falls back to anyType when the class is null or has no mapping in the schema.
            if (schemaType == null) schemaType = deserializationContext.getSchemaType(anyType);

			//put new construct to schema context
			subState = deserializationContext.putSchemaConstruct(new Member(new QName(token.getNamespace(),
				token.getLocalName()),
				schemaType));

			// A null entry in objectTypes is passed here as is.
			DeserializationChain deserializationChain = deserializationContext.getDeserializationChain(objectTypes[i]);
			XMLDeserializer xmlDeserializer = (XMLDeserializer) deserializationChain.getNextDeserializerAs("systinet:xmlser/1.0");

            Class objectType;
            if (objectTypes[i] != null)
            {
                objectType = objectTypes[i];
            }
            else
            {
                // A null entry is deserialized as java.lang.Object.
                objectType = Object.class;
            }

			try
			{
				toReturn[i] = xmlDeserializer.deserialize(tokenizer, token, objectType, deserializationContext, deserializationChain);
			}
			finally
			{
				// The chain is released and the schema state left before the next element, also when
				// this one fails, so each element and each call start from the same context depth.
				deserializationContext.releaseDeserializationChain(deserializationChain);

				deserializationContext.leave(subState);
			}
			//set to next token
			tokenizer.next();
		}
		XMLInstanceDeserializer.tokenizerFactory.releaseTokenizer(tokenizer);
		return toReturn;
	}
}

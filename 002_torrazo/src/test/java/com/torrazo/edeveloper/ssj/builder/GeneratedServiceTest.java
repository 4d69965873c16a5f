/*
 * Builds the Calc, Shop and Files sample services once into a temporary folder, unpacks each jar,
 * and loads and initializes its service from the packaged descriptor. Each test then stands in for
 * the engine by registering a program with Mgrequest.register for an application and operation. It
 * calls the service operation by reflection and checks how arguments, return values, holders,
 * dates, XML complex types, attachments and call context entries cross between the two. The
 * services are static and shared. The call context is cleared and given a client address before
 * each test, and seen collects what the programs received.
 */
package com.torrazo.edeveloper.ssj.builder;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.rpc.holders.IntHolder;

import org.idoox.config.Configurator;
import org.idoox.transport.server.ServerConnection;
import org.idoox.wasp.serialization.xsdbuiltin.Time;
import org.idoox.wasp.types.MessageAttachment;
import org.idoox.wasp.types.RequestMessageAttachment;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.systinet.wasp.webservice.CallContext;
import org.systinet.wasp.webservice.Current;
import org.systinet.wasp.webservice.Initializable;
import org.systinet.wasp.webservice.ServiceInstance;
import org.w3c.dom.Element;

import com.torrazo.api.Mgrequest;
import com.torrazo.edeveloper.ssj.utils.DateTimeUtils;

/** Calls the operations of the sample services as a server would, after building and unpacking their jars. */
class GeneratedServiceTest {

	/**
	 * Static, so one folder holds all three builds for the whole class.
	 */
	@TempDir
	static Path dir;
	static Object calc, shop, files;
	Map ctx = Current.getCallContext().getContextData();
	/**
	 * A new test instance per test, the JUnit default, gives each test an empty list.
	 */
	List<Object> seen = new ArrayList<>();

	@BeforeAll
	static void deploy() throws Exception {
		String tmpdir = System.getProperty("java.io.tmpdir");
		// The builder works in java.io.tmpdir, with a trailing '/', so it is pointed at dir for
		// the builds and restored afterwards whether or not they succeed.
		System.setProperty("java.io.tmpdir", dir + "/");
		try {
			calc = deploy("Calc");
			shop = deploy("Shop");
			files = deploy("Files");
		} finally {
			System.setProperty("java.io.tmpdir", tmpdir);
		}
	}

	/** Builds the sample, unpacks its jar into a folder and loads and initializes its service from the descriptor. */
	static Object deploy(String name) throws Exception {
		String edf = new String(GeneratedServiceTest.class.getResourceAsStream("/sample/" + name + ".xml").readAllBytes(), UTF_8);
		new Wsdl2JavaImpl().buildJar(GeneratedServiceTest.class.getResourceAsStream("/sample/" + name + ".wsdl").readAllBytes(),
				edf.replaceFirst("<JarLocation>[^<]*<", "<JarLocation>" + dir + "<").getBytes(UTF_8));
		Path folder = dir.resolve(name + "-deployed");
		try (JarFile jar = new JarFile(dir.resolve(name + ".jar").toFile())) {
			for (JarEntry entry : Collections.list(jar.entries())) {
				// Unpacked onto disk so the service finds its packaged files as files, as a server
				// would provide them.
				Files.createDirectories(folder.resolve(entry.getName()).getParent());
				Files.write(folder.resolve(entry.getName()), jar.getInputStream(entry).readAllBytes());
			}
		}
		Element instance = (Element) DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(folder.resolve("META-INF/package.xml").toFile())
				.getElementsByTagName("service-instance").item(0);
		// The test's loader is the parent, so the generated classes resolve Mgrequest and the
		// other API types to the test's own copies; that is how the programs registered here reach
		// the service.
		URLClassLoader loader = new URLClassLoader(new URL[] {folder.toUri().toURL()}, GeneratedServiceTest.class.getClassLoader());
		Initializable service = (Initializable) loader.loadClass(instance.getAttribute("implementation-class")).getDeclaredConstructor().newInstance();
		service.init(new ServiceInstance(Configurator.newConfigurable(instance)));
		return service;
	}

	static Object call(Object service, String operation, Object... args) throws Exception {
		// Takes the first public method with that name, so it relies on operation names not being
		// overloaded.
		return Arrays.stream(service.getClass().getMethods()).filter(m -> m.getName().equals(operation)).findFirst().get().invoke(service, args);
	}

	/** An object of a class the generator made beside the service, with these fields set. */
	static Object make(Object service, String name, Object... fields) throws Exception {
		// The class is loaded through the service's own loader from the service's package. fields
		// alternates names and values, so an odd count fails on the missing value.
		Object made = service.getClass().getClassLoader().loadClass(service.getClass().getPackageName() + "." + name).getDeclaredConstructor().newInstance();
		for (int i = 0; i < fields.length; i += 2) {
			made.getClass().getField((String) fields[i]).set(made, fields[i + 1]);
		}
		return made;
	}

	static Object get(Object object, String field) throws Exception {
		return object.getClass().getField(field).get(object);
	}

	@BeforeEach
	void connect() {
		ctx.clear();
		// The client address that programs read back through getRemoteAddr, as
		// callContextReachesTheProgramAndComesBack checks.
		ctx.put(CallContext.TRANSPORT_CONNECTION, (ServerConnection) () -> "127.0.0.1");
	}

	@Test
	void programComputesFromTheArguments() throws Exception {
		// 10 * a + b makes argument order visible: add(2, 3) gives 23, where swapped arguments
		// would give 32.
		Mgrequest.register("CalcApp", "add", r -> r.setReturnValue(10 * (Integer) r.getArguments().get(0) + (Integer) r.getArguments().get(1)));
		assertEquals(23, call(calc, "add", 2, 3));
		Mgrequest.register("CalcApp", "greet", r -> r.setReturnValue(r.getArguments().get(0) == null ? null : "Hello " + r.getArguments().get(0)));
		assertEquals("Hello Ann", call(calc, "greet", "Ann"));
		// a null answer becomes an empty string
		assertEquals("", call(calc, "greet", (Object) null));
	}

	@Test
	void holdersGetTheModifiedArguments() throws Exception {
		// Modified argument 0 is written back into the first holder: 5 + 2 = 7.
		Mgrequest.register("CalcApp", "increment", r -> r.setModifiedArgument(0, (Integer) r.getArguments().get(0) + (Integer) r.getArguments().get(1)));
		IntHolder counter = new IntHolder(5);
		call(calc, "increment", counter, 2);
		assertEquals(7, counter.value);
		Mgrequest.register("CalcApp", "divide", r -> {
			int a = (Integer) r.getArguments().get(0), b = (Integer) r.getArguments().get(1);
			// With 17 and 4 the program returns 4, and modified argument 2 puts the remainder 1
			// into the holder passed third.
			r.setReturnValue(a / b);
			r.setModifiedArgument(2, a % b);
		});
		IntHolder remainder = new IntHolder();
		assertEquals(4, call(calc, "divide", 17, 4, remainder));
		assertEquals(1, remainder.value);
	}

	@Test
	void datesAndTimesCrossAsMagicNumbers() throws Exception {
		ZoneId zone = ZoneId.systemDefault();
		Date day = Date.from(LocalDate.of(2024, 2, 29).atStartOfDay(zone).toInstant());
		// The program gets the date as a Long magic number; adding 1 moves it one day, so 29
		// February 2024 becomes 1 March in the leap year.
		Mgrequest.register("CalcApp", "nextDay", r -> {
			seen.addAll(r.getArguments());
			r.setReturnValue((Long) r.getArguments().get(0) + 1);
		});
		Date next = ((org.idoox.wasp.serialization.xsdbuiltin.Date) call(calc, "nextDay", new org.idoox.wasp.serialization.xsdbuiltin.Date(day))).toJavaUtilDate();
		assertEquals(LocalDate.of(2024, 3, 1), next.toInstant().atZone(zone).toLocalDate());

		Date at = Date.from(LocalTime.of(13, 30, 15).atDate(LocalDate.now()).atZone(zone).toInstant());
		Mgrequest.register("CalcApp", "addMinutes", r -> {
			seen.addAll(r.getArguments());
			// Adding 60 * 45 = 2700 to the magic time moves 13:30:15 to 14:15:15, so the magic
			// time counts seconds.
			r.setModifiedArgument(0, (Integer) r.getArguments().get(0) + 60 * (Integer) r.getArguments().get(1));
		});
		Object time = make(calc, "TimeHolder", "value", new Time(at));
		call(calc, "addMinutes", time, 45);
		Date later = ((Time) get(time, "value")).toJavaUtilDate();
		assertEquals(LocalTime.of(14, 15, 15), later.toInstant().atZone(zone).toLocalTime().withNano(0));
		// The program saw DateTimeUtils magic values rather than Date or Time objects, and the
		// plain int 45 unchanged.
		assertEquals(List.of(DateTimeUtils.toMagicDate(day), DateTimeUtils.toMagicTime(at), 45), seen);
	}

	@Test
	void callContextReachesTheProgramAndComesBack() throws Exception {
		byte[] in1 = {1, 2}, in2 = {3}, out = {4, 5, 6};
		Mgrequest.register("CalcApp", "log", r -> {
			seen.addAll(r.getAttachments());
			seen.add(r.getRequestHeaders());
			seen.add(r.getRemoteAddr());
			r.addReturnedAttachment(out);
			r.setReturnedHeaders("<EDEV_SOAP_HEADERS><b/></EDEV_SOAP_HEADERS>");
		});
		// magic1 and magic2 reach the program in order as its attachments, and XML_HEADERS reaches
		// it as its request headers.
		ctx.put("magic1", in1);
		ctx.put("magic2", in2);
		ctx.put("XML_HEADERS", "<EDEV_SOAP_HEADERS><a/></EDEV_SOAP_HEADERS>");
		call(calc, "log", "hi");
		assertEquals(List.of(in1, in2, "<EDEV_SOAP_HEADERS><a/></EDEV_SOAP_HEADERS>", "127.0.0.1"), seen);
		// The returned attachment is placed in the context as the same array, the stale magic2 is
		// removed, and attType is set to "mime".
		assertSame(out, ctx.get("magic1"));
		assertNull(ctx.get("magic2"));
		assertEquals("mime", ctx.get("attType"));
		assertEquals("<EDEV_SOAP_HEADERS><b/></EDEV_SOAP_HEADERS>", ctx.get("XML_HEADERS"));
	}

	@Test
	void complexTypesCrossAsXml() throws Exception {
		Mgrequest.register("ShopApp", "price", r -> {
			seen.addAll(r.getArguments());
			// The program answers with XML text that the service turns into the invoice bean;
			// total comes back as the Double 2.5.
			r.setReturnValue("<invoice><item>pencil</item><total>2.5</total></invoice>");
		});
		Object invoice = call(shop, "price", make(shop, "Order", "item", "pencil", "quantity", 12));
		assertEquals(List.of("pencil", 2.5), List.of(get(invoice, "item"), get(invoice, "total")));
		// The Order bean reaches the program as one XML string in the Shop namespace; the pattern
		// allows any or no prefix.
		assertTrue(seen.toString().matches("\\[<(\\w+:)?order xmlns(:\\w+)?=\"http://example.com/Shop\"><item>pencil</item><quantity>12</quantity></(\\w+:)?order>]"), seen.toString());
		// no answer gives no bean
		Mgrequest.register("ShopApp", "price", r -> r.setReturnValue(null));
		assertNull(call(shop, "price", make(shop, "Order")));

		// The modified argument is XML text again; replacing >12< with >20< is read back into the
		// holder's Order as quantity 20.
		Mgrequest.register("ShopApp", "restock", r -> r.setModifiedArgument(0, ((String) r.getArguments().get(0)).replace(">12<", ">20<")));
		Object order = make(shop, "OrderHolder", "value", make(shop, "Order", "item", "pencil", "quantity", 12));
		call(shop, "restock", order);
		assertEquals(List.of("pencil", 20), List.of(get(get(order, "value"), "item"), get(get(order, "value"), "quantity")));
	}

	@Test
	void attachmentsCrossAsBytes() throws Exception {
		// fetch's only parameter is its answer, an attachment
		Mgrequest.register("FilesApp", "fetch", r -> r.setReturnValue(new byte[] {7, 8}));
		// A byte array answer comes back as a MessageAttachment whose data is an InputStream of
		// the same bytes.
		assertArrayEquals(new byte[] {7, 8}, ((InputStream) ((MessageAttachment) call(files, "fetch")).getData()).readAllBytes());
		// each attachment argument carries its own bytes; store answers an xsd:byte
		Mgrequest.register("FilesApp", "store", r -> {
			seen.addAll(r.getArguments());
			r.setReturnValue(r.getArguments().size());
		});
		RequestMessageAttachment first = new RequestMessageAttachment(), second = new RequestMessageAttachment();
		first.setData(new ByteArrayInputStream(new byte[] {1, 2}));
		second.setData(new ByteArrayInputStream(new byte[] {3}));
		// Each attachment argument reaches the program as its own byte array. The Integer 2 it
		// returns comes back as a Byte because the operation answers xsd:byte.
		assertEquals((byte) 2, call(files, "store", first, second));
		assertArrayEquals(new byte[] {3}, (byte[]) seen.get(1));
	}

	@Test
	void oneWayOperationAfterAttachmentOperations() throws Exception {
		byte[] in = {1};
		Mgrequest.register("FilesApp", "remind", r -> {
			seen.addAll(r.getArguments());
			seen.addAll(r.getAttachments());
		});
		ctx.put("magic1", in);
		// a null time is sent as null, and the call context's attachments are forwarded
		call(files, "remind", (Object) null);
		// Arrays.asList is used because List.of rejects the null element that the null time
		// becomes.
		assertEquals(Arrays.asList(null, in), seen);
	}
}

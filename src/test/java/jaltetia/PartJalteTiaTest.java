/*
 * Tests drive PartJalteTia.main against a working directory holding an images tree and a
 * cmParams.js file, then check both the rewritten file and where the images end up on disk. Each
 * test builds that state with site, calls run one or more times, and sometimes edits the parsed
 * parameters and writes them back between runs to act like a hand edit. The helpers parts, part,
 * refs and component only read the parsed JSON. Tests share the same files, so each one resets
 * them through site first.
 */
package jaltetia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.stream.Stream;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.junit.Test;

/** Each test runs the tool in a site folder laid out in the working directory (target/site). */
public class PartJalteTiaTest {
	/**
	 * A cmParams.js body: a JavaScript assignment with an empty bodyParts array. run strips it to
	 * JSON through PartJalteTia.toJSONString.
	 */
	static final String EMPTY = "var fileCMParams = {\"bodyParts\" : []};";

	@Test
	public void registersNewParts() throws Exception {
		site(EMPTY, "hair/long/back.png", "hair/long/front.png", "eyes/blue.png");
		long before = System.currentTimeMillis();
		JSONObject params = run();
		// json-simple parses whole numbers as Long, so date must be a timestamp in milliseconds
		// taken no earlier than just before the run.
		assertTrue((Long) params.get("date") >= before);
		assertEquals(2, parts(params).size());
		JSONObject hair = part(params, "long");
		assertEquals("hair", hair.get("category"));
		assertEquals(new JSONArray(), hair.get("partTransform"));
		assertEquals(0.0, hair.get("partZ"));
		assertEquals(new HashSet<>(Arrays.asList("hair/long/back.png", "hair/long/front.png")),
				new HashSet<>(refs(hair)));
		JSONObject back = component(hair, "hair/long/back.png");
		assertEquals(new JSONArray(), back.get("transform"));
		assertEquals("None", back.get("colorVariable"));
		assertEquals(Arrays.asList("Always"), back.get("condtion"));
		assertEquals(0.0, back.get("z_layer"));
		assertEquals("eyes", part(params, "blue").get("category"));
		assertEquals(Arrays.asList("eyes/blue.png"), refs(part(params, "blue")));
	}

	/**
	 * Two runs in a row leave the loose eyes/blue.png inside its own eyes/blue folder. Renaming
	 * the part afterwards moves that folder and removes the old, now empty one.
	 */
	@Test
	public void movesMisplacedImages() throws Exception {
		site(EMPTY, "eyes/blue.png");
		run();
		JSONObject params = run();
		assertEquals(Arrays.asList("eyes/blue/blue.png"), refs(part(params, "blue")));
		assertTrue(new File("images/eyes/blue/blue.png").isFile());
		assertFalse(new File("images/eyes/blue.png").exists());

		part(params, "blue").put("partName", "green");
		write(params);
		params = run();
		assertEquals(1, parts(params).size());
		assertEquals(Arrays.asList("eyes/green/blue.png"), refs(part(params, "green")));
		assertTrue(new File("images/eyes/green/blue.png").isFile());
		assertFalse(new File("images/eyes/blue").exists());
	}

	/**
	 * hair held only the part long, so moving that part to hat leaves no hair folder behind.
	 */
	@Test
	public void movesTheOnlyPartOfARenamedCategory() throws Exception {
		site(EMPTY, "hair/long/back.png");
		JSONObject params = run();
		part(params, "long").put("category", "hat");
		write(params);
		params = run();
		assertEquals(Arrays.asList("hat/long/back.png"), refs(part(params, "long")));
		assertTrue(new File("images/hat/long/back.png").isFile());
		assertFalse(new File("images/hair").exists());
	}

	/**
	 * The object without partName stays first in bodyParts and is reported. short loses its only
	 * image and is dropped, and long keeps only back.png, so three entries remain.
	 */
	@Test
	public void dropsDeadLayersAndPartsAndReportsNonParts() throws Exception {
		site("var fileCMParams = {\"bodyParts\" : [{\"comment\" : \"hi\"}]};",
				"hair/long/back.png", "hair/long/front.png", "hair/short/back.png", "eyes/blue/blue.png");
		run();
		Files.delete(Paths.get("images/hair/long/front.png"));
		Files.delete(Paths.get("images/hair/short/back.png"));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream stdout = System.out;
		// Output is captured with autoflush so the report is in out before the check. The finally
		// block restores stdout even if run throws.
		System.setOut(new PrintStream(out, true));
		JSONObject params;
		try {
			params = run();
		} finally {
			System.setOut(stdout);
		}
		assertTrue(out.toString().contains("The object {\"comment\":\"hi\"} is not a part."));
		assertEquals(3, parts(params).size());
		assertEquals("hi", ((JSONObject) parts(params).get(0)).get("comment"));
		assertNull(part(params, "short"));
		assertEquals(Arrays.asList("hair/long/back.png"), refs(part(params, "long")));
		assertEquals(Arrays.asList("eyes/blue/blue.png"), refs(part(params, "blue")));
	}

	/**
	 * A quote in a file name must survive being written and read again. condtion may or may not be
	 * the last key, because json-simple's JSONObject is a HashMap and key order isn't fixed.
	 */
	@Test
	public void writesCmParamsPrettyAndReadsItBack() throws Exception {
		site(EMPTY, "hair/long/back.png", "eyes/bl\"ue.png");
		run();
		String text = new String(Files.readAllBytes(Paths.get("cmParams.js")), StandardCharsets.UTF_8);
		assertTrue(text.startsWith("var fileCMParams = \n{ "));
		assertTrue(text.endsWith("\n};"));
		assertTrue(text.contains("\"bodyParts\" : [\n"));
		assertTrue(text.contains("\"condtion\" : [\"Always\"],\n")
				|| text.contains("\"condtion\" : [\"Always\"]\n"));
		assertTrue(text.contains("\"imageRef\" : \"hair/long/back.png\""));
		JSONObject params = run();
		assertEquals(Arrays.asList("hair/long/back.png"), refs(part(params, "long")));
		assertEquals(Arrays.asList("eyes/bl\"ue/bl\"ue.png"), refs(part(params, "bl\"ue")));
	}

	/**
	 * Edited transform and z_layer on a kept layer survive a run. The new side.png gets default
	 * values and the deleted front.png is dropped.
	 */
	@Test
	public void keepsTheSettingsOfExistingLayers() throws Exception {
		site(EMPTY, "hair/long/back.png", "hair/long/front.png");
		JSONObject params = run();
		JSONObject back = component(part(params, "long"), "hair/long/back.png");
		JSONArray transform = new JSONArray();
		transform.add(2.0);
		back.put("transform", transform);
		back.put("z_layer", 5.0);
		write(params);
		Files.delete(Paths.get("images/hair/long/front.png"));
		Files.write(Paths.get("images/hair/long/side.png"), new byte[] {1});
		params = run();
		JSONObject hair = part(params, "long");
		assertEquals(Arrays.asList("hair/long/back.png", "hair/long/side.png"), refs(hair));
		assertEquals(5.0, component(hair, "hair/long/back.png").get("z_layer"));
		assertEquals(transform, component(hair, "hair/long/back.png").get("transform"));
		assertEquals(0.0, component(hair, "hair/long/side.png").get("z_layer"));
		// cutName turns a Windows-style path under images into a forward-slash reference relative
		// to images.
		assertEquals("hair/long/back.png", PartJalteTia.cutName("images\\hair\\long\\back.png"));
	}

	/**
	 * Sorting the walk in reverse puts each child before its parent, so folders are already empty
	 * when deleted. Each image's bytes are its own path, and cmParams.js is overwritten.
	 */
	static void site(String params, String... images) throws Exception {
		if (Files.exists(Paths.get("images"))) {
			try (Stream<Path> walk = Files.walk(Paths.get("images"))) {
				walk.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
			}
		}
		for (String image : images) {
			Path p = Paths.get("images", image);
			Files.createDirectories(p.getParent());
			Files.write(p, image.getBytes(StandardCharsets.UTF_8));
		}
		write(params);
	}

	static void write(String params) throws Exception {
		Files.write(Paths.get("cmParams.js"), params.getBytes(StandardCharsets.UTF_8));
	}

	static JSONObject run() throws Exception {
		PartJalteTia.main(new String[0]);
		// The file is read back through the tool's own converter, so these checks cover both its
		// writer and its reader.
		return (JSONObject) new JSONParser().parse(PartJalteTia.toJSONString(new File("cmParams.js")));
	}

	/**
	 * toJSONString gives compact one-line JSON, so the tool must accept files that aren't in its
	 * pretty form.
	 */
	static void write(JSONObject params) throws Exception {
		write("var fileCMParams = " + params.toJSONString() + ";");
	}

	static JSONArray parts(JSONObject params) {
		return (JSONArray) params.get("bodyParts");
	}

	/**
	 * Returns the first part with that name, or null. Every entry is cast to JSONObject; an entry
	 * without partName just fails the match.
	 */
	static JSONObject part(JSONObject params, String name) {
		for (Object p : parts(params)) {
			if (name.equals(((JSONObject) p).get("partName"))) return (JSONObject) p;
		}
		return null;
	}

	/**
	 * References come back in the order of the components array, which some tests compare exactly.
	 */
	static List<Object> refs(JSONObject part) {
		List<Object> refs = new ArrayList<>();
		for (Object c : (JSONArray) part.get("components")) refs.add(((JSONObject) c).get("imageRef"));
		return refs;
	}

	static JSONObject component(JSONObject part, String ref) {
		// If ref is absent, indexOf gives -1 and get throws IndexOutOfBoundsException instead of
		// returning null.
		return (JSONObject) ((JSONArray) part.get("components")).get(refs(part).indexOf(ref));
	}
}

package jaltetia;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/**
 * Syncs cmParams.js with the images/<category>/<part> tree. It relocates misplaced layers, adds
 * new parts and layers, drops parts whose files are all gone, and rewrites the file.
 */
public class PartJalteTia {
	final static String imgDir = "images";
	final static int imageDirPathLenght = 1;
	final static String paramFiles = "cmParams.js";
	/**
	 * This is used as a regex replacement, where a backslash escapes the next character, so on
	 * Windows it must be doubled.
	 */
	public final static String RFileSeparator =
			File.separator.contentEquals("\\") ? "\\"+File.separator : File.separator;
	public static void main(String[] args){
		File f = new File(imgDir);
		File updatedFile = new File(paramFiles);
		
		JSONParser parser = new JSONParser();
		
		
		try {
			String content = toJSONString(updatedFile);
			
			JSONObject object = (JSONObject) parser.parse(content);
			// Stamps the output with the current time in epoch milliseconds.
			object.put("date", (new GregorianCalendar()).getTimeInMillis());
			JSONArray parts = (JSONArray) object.get("bodyParts");
			// Reading the parts also moves misplaced image files into their declared folders.
			Map<String, List<PartEntry>> existingParts = readExistingParams(parts);
			// listFiles returns null if images is missing, so that directory must exist.
			File[] categories = f.listFiles(new IsDir());
			for(File category : categories){
				lookForNewParts(existingParts, category, parts);
			}
			List<PartEntry> allParts = flatten(existingParts.values());
			// Highest location first, so each removal leaves the indices of the parts still to be
			// removed unchanged.
			Collections.sort(allParts);
			for(PartEntry p : allParts){
				// location is an int, so this removes by index. isDead also prunes the part's dead
				// layers.
				if(p.isDead()) parts.remove(p.location);
			}
			
			String prettyOut = "\n"+ prettyPrint(object, 0, 100, true, "  ");
			FileWriter out = new FileWriter(updatedFile);
			// This is the same prefix toJSONString strips when the file is read back.
			out.write("var fileCMParams = ");
			out.append(prettyOut);
			out.append(';');
			out.close();
			
			
		} catch (IOException|ParseException e1) {
			e1.printStackTrace();
		}
		
	}
	
	/** Print the given object as a JSON comprising multiple lines,
	 * printing one field per line whenever possible. To print too 
	 * short field undivided use maxLineLength.
	 */
	public static String prettyPrint(Object obj, int cumulatedIndent, int maxLineLength,
			boolean nextLine,
			String indentation){
		String enoughtTab = "";
		for(int i = 0; i < cumulatedIndent; i++) enoughtTab += indentation;
		String header = "";
		if(nextLine) header = enoughtTab;
		String stringed = obj.toString();
		// json-simple escapes '/' as "\/". Undoing it keeps paths readable.
		if(obj instanceof String) return header + "\"" + JSONValue.escape((String) obj).replace("\\/", "/") + "\"";
		// Anything whose compact form is shorter than maxLineLength stays on one line, e.g. a
		// 60-character array at width 100.
		if(stringed.length() < maxLineLength) return header + stringed;
		if(obj instanceof JSONArray){
			JSONArray jsArr = (JSONArray) obj;
			List<String> content = new ArrayList<String>();
			if(!jsArr.isEmpty())
				for(Object o : jsArr){
					// Each array item starts its own line, so it carries its own indent.
					content.add(prettyPrint(o, cumulatedIndent + 1, maxLineLength, true, indentation));
				}
			
			return mkString(
					content, 
					header + "[\n", 
					",\n", 
					"\n" + enoughtTab + "]");
		}
		if(obj instanceof JSONObject){
			JSONObject jsObj = (JSONObject) obj;
			Set<Map.Entry<?, ?>> entries = jsObj.entrySet();
			List<String> content = new ArrayList<String>();
			if(!entries.isEmpty()){
				boolean first = true;//first entry has not to be indented
				
				for(Map.Entry<?,?> e : entries){
					String s =  "\"" + e.getKey().toString()+ "\"" + " : ";
					if(first){
						// Values follow their key on the same line, so nextLine is false.
						s = s + prettyPrint(e.getValue(), cumulatedIndent + 1, maxLineLength,false ,indentation);
						first = false;
					}else{
						s = enoughtTab+indentation+s;
						s = s + prettyPrint(e.getValue(), cumulatedIndent+1, maxLineLength, false, indentation);
						
					}
					content.add(s);
				}
			}
			return mkString(
					content, 
					header+"{ ", 
					",\n", 
					"\n"+enoughtTab + "}");
		}
		return header+stringed;
	}
	
	/** Read a file into a single string. The first line is expected
	 * to be "jsonString = {whatever".
	 * 
	 * @param f The text file.
	 * 
	 * @return The text readed
	 */
	public static String toJSONString(File f) throws IOException{
		List<String> lines = Files.readAllLines(f.toPath());
		// Keeps only the text between the first and second '=' of line one, so that line must hold
		// a single '='. An empty file throws.
		String acc = lines.get(0).split("=")[1].trim();
		for(int i = 1; i < lines.size(); i++){
			// Lines are trimmed and joined with no separator.
			acc += lines.get(i).trim();
		}
		if(acc.charAt(acc.length() - 1) == ';'){
			acc = acc.substring(0, acc.length() - 1);
		}
		return acc;
	}
	
	public static void lookForNewParts(
			Map<String, List<PartEntry>> existingPart, 
			File category, 
			JSONArray partsHome){
		
		String categoryName = category.getName();
		File[] parts = category.listFiles();
		// Each entry is one part: a single file is one layer, while a directory holds its layers.
		for(int i = 0; i < parts.length; i++){
			String partName = getPartName(parts[i]);
			List<String> layers = getLayersName(parts[i]);
			
			if(existingPart.containsKey(categoryName)){
				List<PartEntry> l = existingPart.get(categoryName);
				
				//does this part exists in params?
				int indexOfPart = -1;
				for(int j = 0 ; j < l.size(); j++){
					if(l.get(j).getName().contentEquals(partName)){
						indexOfPart = j;
						break;
					}
				}
				if(indexOfPart >= 0){
					PartEntry updated = l.get(indexOfPart);
					updated.updateLayers(layers);
				}else{
					PartEntry e =
							new PartEntry(categoryName, partName, layers, partsHome.size());
					partsHome.add(e.content);
					l.add(e);
				}
				
			}else{
				PartEntry e = new PartEntry(categoryName, partName, layers, partsHome.size());
				List<PartEntry> l = new ArrayList<PartEntry>();
				l.add(e);
				partsHome.add(e.content);
				existingPart.put(categoryName,l);
			}
		}
	}
	
	/** 
	 * Return a string containing the part file name without its file extension (what
	 * comes after the last '.' in the  given part).
	 * 
	 * @param partFile The file containing the internal part
	 * @return part name
	 */
	public static String getPartName(File partFile){
		String fileName = partFile.getName();
		int pointIndex = fileName.lastIndexOf('.');
		// "hat.png" gives "hat", "a.b.png" gives "a.b", and a directory "hat" stays "hat".
		if(pointIndex < 0) return fileName;
		else return fileName.substring(0, pointIndex);
	}
	
	public static <A> List<A> flatten(Collection<List<A>> col){
		List<A> result = new ArrayList<A>();
		for(List<A> c : col) result.addAll(c);
		return result;
	}
	
	
	public static String[] flatten(String[][] arr){
		int size = 0;
		for(int i = 0; i < arr.length; i++) size += arr[i].length;
		String[] res = new String[size];
		int k = 0;
		for(int i = 0; i < arr.length; i++){
			String[] in = arr[i];
			for(int j = 0; j < in.length; j++){
				res[k] = in[j];
				k++;
			}
		}
		return res;
	}

	/**
	 * @return The list of the layers name. If the part is in an internal directory,
	 * a list of single file internal path. If it's a single file, a singleton with it.
	 */
	public static List<String> getLayersName(File part){
		List<String> result = new ArrayList<String>();
		if(part.isDirectory()){
			File[] files = part.listFiles();
			// Every entry, subdirectories included, becomes a layer.
			for(int i = 0; i < files.length; i++){
				result.add(cutName(files[i].getAbsolutePath()));
			}
			return result;
		}else{
			
			result.add(cutName(part.getAbsolutePath()));
			
			return result;
		}
	}

	/** Equivalent of strings.mkString(separator) in Scala
	 */
	public static String mkString(String[] strings, String separator){
		if(strings.length == 0) return "";
		String acc = strings[0];
		for(int i = 1; i < strings.length; i++){
			acc += separator + strings[i];
		}
		return acc;
	}
	
	public static String mkString(String[] strings, String start, String separator, String end){
		// Empty input gives start followed directly by end.
		if(strings.length == 0) return start + end;
		String acc = start + strings[0];
		for(int i = 1; i < strings.length; i++){
			acc += separator + strings[i];
		}
		return acc +end;
	}
	
	public static String mkString(List<?> strings, String start, String separator, String end){
		if(strings.size() == 0) return start + end;
		String acc = start + strings.get(0);
		for(int i = 1; i < strings.size(); i++){
			acc += separator + strings.get(i);
		}
		return acc +end;
	}
	/** Return the sub path after the last occurrence of the main imgDir
	 * in the absolute path.
	 * 
	 * @param name The absolute path.
	 * @return The portion of the argument path after the last 'images/' substring
	 * is encountered.
	 */
	public static String cutName(String name){
		// Splits on "images/" or "images\" and keeps what follows the last one, e.g.
		// ".../proj/images/hats/red/a.png" gives "hats/red/a.png". A segment that merely ends in
		// images, like "oldimages/", also matches.
		String[] split = name.split(imgDir+"[\\\\/]");
		return split[split.length - 1].replace('\\', '/');
		
	}
	
	/** Add the given part to the list of its category in the map, creating
	 * the list if needed. Objects that are not parts are reported and skipped.
	 * 
	 * @param map The map from category name to list of parts.
	 * @param newVal the new part to add in the structure.
	 */
	private static void updateMap(Map<String, List<PartEntry>> map, int newValIndex, Object newVal ){
		if(newVal instanceof JSONObject){
			JSONObject newJSON = (JSONObject) newVal;
			if(newJSON.containsKey("partName")){
				// The array index becomes the part's location, which later drives removal.
				PartEntry newEntry = new PartEntry(newJSON, newValIndex);
				String partCat = newEntry.getCategory();
				if(map.containsKey(partCat)){
					map.get(partCat).add(newEntry);
				}else{
					List<PartEntry> newList = new ArrayList<PartEntry>();
					newList.add(newEntry);
					map.put(partCat, newList);
				}
				
			}else{
				System.out.println("The object "+newVal+" is not a part.");
			}
		}else{
			System.out.println("The object "+newVal+" is not a part.");
		}
	}
	
	public static String localisePath(String path){
		// Relative to the working directory and always joined with '/'.
		return imgDir + "/" + path;
	}
	
	
	public static Map<String, List<PartEntry>> readExistingParams(JSONArray arr){
		Map<String, List<PartEntry>> result = new HashMap<String, List<PartEntry>>();
		for(int i = 0; i < arr.size(); i ++) updateMap(result, i, arr.get(i));
		return result;
	}
}

/*
 * Wraps one body part JSON object and keeps myComponents index-aligned with its components array,
 * so each removal or addition touches both lists at the same position. location is the part's
 * index in the bodyParts array. compareTo orders parts by descending location, so PartJalteTia can
 * remove dead parts from that array without shifting the indexes still to be removed. isDead
 * prunes entries whose image files are gone, and updateLayers reconciles components with the files
 * found on disk.
 */
package jaltetia;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

class PartEntry implements Comparable<PartEntry>{
	final JSONObject content;
	final String partName = "partName";
	final String category = "category";
	final String partZ = "partZ";
	final String partTransform = "partTransform";
	final String components = "components";
	final List<ImageEntry> myComponents;
	final int location;
	
	/**
	 * Wrapping each component may move its image file and rewrite its imageRef to match this
	 * part's category and name.
	 */
	public PartEntry(JSONObject content, int location) {
		super();
		this.content = content;
		this.location = location;
		JSONArray trueContent = getComponents();
		myComponents = new ArrayList<ImageEntry>();
		for(Object obj : trueContent){
			myComponents.add(new ImageEntry((JSONObject) obj, getCategory(), getName()));
		}
	}
	
	/** Construct a new part with the given layers*/
	public PartEntry(String categor, String name, List<String> layers,
			int location) {
		super();
		content = new JSONObject();
		this.location = location;
		myComponents = new ArrayList<ImageEntry>();
		JSONArray trueComponents = new JSONArray();
		for(String layer : layers){
			ImageEntry img = new ImageEntry(layer);
			myComponents.add(img);
			trueComponents.add(img.content);
		}
		content.put(components, trueComponents);
		content.put(category, categor);
		content.put(partName, name);
		content.put(partTransform, new JSONArray());
		content.put(partZ, 0.0);
	}
	
	public boolean isDead(){
		List<Integer> toRemove = new ArrayList<Integer>();
		for(int i = 0; i < myComponents.size(); i++){
			if(myComponents.get(i).isDead()) toRemove.add(i);
		}
		// Removing from the highest index down keeps the lower pending indexes valid: dead entries
		// at 1 and 3 are removed as 3, then 1. The int unboxing selects remove by index, not by
		// object.
		Collections.reverse(toRemove);
		JSONArray trueContent = getComponents();
		for(int rm : toRemove){
			myComponents.remove(rm);
			trueContent.remove(rm);
		}
		// Also true for a part that had no components at all.
		return (myComponents.isEmpty());
	}
	
	public String getName(){
		Object value = content.get(partName);
		if(value == null) return "";
		return (String) value;
	}
	
	public void setName(String name){
		content.put(partName, name);
	}
	
	public String getCategory(){
		Object value = content.get(category);
		if(value == null) return "";
		return (String) content.get(category);
	}
	
	public void setCategory(String name){
		content.put(category, name);
	}
	
	public JSONArray getComponents(){
		Object value = content.get(components);
		if(value == null) return new JSONArray();
		else return (JSONArray) content.get(components);
	}
	
	/**
	 * Update the named layers based on if it's fonded in the image directory.
	 *
	 */
	public void updateLayers(List<String> layers){
		List<Integer> toRemove = new ArrayList<Integer>();
		List<Integer> toAdd = new ArrayList<Integer>();
		List<String> imagesRef = new ArrayList<String>();
		// Refs are cut to paths relative to the images directory so they match the entries of
		// layers. Non-image components get None and are never removed.
		for(ImageEntry img : myComponents){
			if(img.isImage()) imagesRef.add(PartJalteTia.cutName(img.getRef()));
			else imagesRef.add("None");
		}
		for(int i = 0; i < myComponents.size(); i++){
			if(!imagesRef.get(i).contentEquals("None")
					&& !layers.contains(imagesRef.get(i))){
				toRemove.add(i);
			}
					
		}
		for(int i = 0; i < layers.size(); i++){
			if(!imagesRef.contains(layers.get(i))) toAdd.add(i);
		}
		Collections.reverse(toRemove);
		JSONArray trueContent = getComponents();
		for(int rm : toRemove){
			myComponents.remove(rm);
			trueContent.remove(rm);
		}
		// New layers are appended after the kept ones. Example: components hair/a.png and
		// hair/b.png with layers hair/b.png and hair/c.png removes index 0 and appends hair/c.png.
		for(int add : toAdd){
			ImageEntry newE = new ImageEntry(layers.get(add));
			myComponents.add(newE);
			trueContent.add(newE.content);
		}
	}

	@Override
	public int compareTo(PartEntry o) {
		if(location > o.location) return -1;
		if(location < o.location) return 1;
		else return 0;
	}
}

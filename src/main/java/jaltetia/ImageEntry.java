/*
 * Wraps one layer entry of a part's JSON and keeps its image file in step with it. The
 * JSON-reading constructor moves the referenced file under images/<category>/<part>/ when it lies
 * elsewhere and rewrites imageRef. The string constructor builds a fresh entry with default
 * fields. isDead and getRef read imageRef through PartJalteTia.localisePath, so stored references
 * are taken as relative to the images directory.
 */
package jaltetia;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

class ImageEntry{
	final JSONObject content;
	final String imageRef = "imageRef";
	final String transform = "transform";
	final String z_layer = "z_layer";
	final String colorVariable = "colorVariable";
	final String condtion = "condtion";
	
	/**
	 * Entries without imageRef are never dead; an image is dead when its localised path does not
	 * name an existing regular file.
	 */
	public boolean isDead(){
		if(!isImage()) return false;
		File f = new File(getRef().replaceAll("[\\\\/]", PartJalteTia.RFileSeparator));
		if(f.exists() && !f.isDirectory()) return false;
		else return true;
		
	}
	
	public ImageEntry(JSONObject content, String declaredCat, String decalredPart) {
		super();
		this.content = content;
		enforceGoodLocation(declaredCat, decalredPart);
	}
	
	/** Move the image into the directory of the declared category and part
	 * if it's stored elsewhere, update its reference and delete the
	 * directories left empty.
	 */
	public void enforceGoodLocation(String declaredCat, String decalredPart){
		if(isImage() && !isDead()){
			String ref = getRef().trim();
			if(ref.charAt(0) == '/' || ref.charAt(0) == '\\') ref = ref.substring(1);
			String[] split = ref.split("[\\\\/]");
			String effectiveCat = "";
			String effectivePart = "";
			// Only a reference of exactly images/cat/part/file yields an effective category and
			// part. Any other depth leaves both empty, so the file counts as misplaced unless both
			// declared names are empty too.
			if(split.length == 4){
				effectiveCat = split[1];
				effectivePart = split[2];
			}
			if(!effectiveCat.contentEquals(declaredCat) || !effectivePart.contentEquals(decalredPart)){
				File goodPos = new File(PartJalteTia.localisePath(
						declaredCat + File.separator + decalredPart + File.separator + split[split.length - 1]));
				File goodCatFile = new File(PartJalteTia.localisePath(declaredCat));
				if(!goodCatFile.exists()) goodCatFile.mkdirs();
				File goodPartFile = new File(PartJalteTia.localisePath(declaredCat + File.separator + decalredPart));
				if(!goodPartFile.exists()) goodPartFile.mkdirs();
				File badPos = new File(ref.replaceAll("[\\\\/]", PartJalteTia.RFileSeparator));
				try {
					// Files.copy throws an IOException if the target already exists; then imageRef
					// and the old file stay as they were. Example: images/hair/long/a.png declared
					// as hair/short becomes imageRef hair/short/a.png.
					Files.copy(badPos.toPath(), goodPos.toPath());
					content.put(imageRef, declaredCat + "/" + decalredPart + "/" + split[split.length - 1]);
					badPos.delete();
					//remove the old directories left empty, deepest first
					for(int i = split.length; i > 1; i--){
						String acc = split[0];
						for(int j = 1; j < i; j++){
							acc += File.separator + split[j];
						}
						File f = new File(acc);
						String[] childs = f.list();
						if(f.exists()){
							if(!f.isDirectory() || childs.length != 0) return;
							f.delete();
						}
					}
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * The new entry is detached, so the caller must add content to a part's components array.
	 * Defaults: empty transform, colorVariable None, condition Always, z_layer 0.
	 */
	public ImageEntry(String ref) {
		content = new JSONObject();
		content.put(imageRef, ref);
		content.put(transform, new JSONArray());
		content.put(colorVariable, "None");
		JSONArray conditionArray = new JSONArray();
		conditionArray.add("Always");
		content.put(condtion, conditionArray);
		content.put(z_layer, 0.0);
	}
	
	public String getRef(){
		if(!isImage()) throw new UnsupportedOperationException("Can't get the ref. It's not an image.");
		return PartJalteTia.localisePath(""+content.get(imageRef));
	}
	
	public boolean isImage(){
		return (content.containsKey(imageRef));
	}
}

/*
 * Wraps a list of Image objects and turns it into a JSON array holding each image's toJson result,
 * in list order.
 */
package de.solralor.fun.model;

import java.util.List;

import org.json.JSONArray;

public class ImagesContainer {

	private List<Image> list;

	public ImagesContainer(List<Image> list) {
		this.list = list;
	}

	public JSONArray toJson() {
		JSONArray returnedObject = new JSONArray();
		for (Image image : list) {
			returnedObject.put(image.toJson());
		}
		return returnedObject;
	}

	public List<Image> getList() {
		return list;
	}

}

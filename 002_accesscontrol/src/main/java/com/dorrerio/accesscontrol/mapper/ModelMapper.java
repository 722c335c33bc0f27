package com.dorrerio.accesscontrol.mapper;

import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * T is the incoming DTO type and M the stored model. The mappers here merge non-null DTO fields
 * and then clear the model id.
 */
public interface ModelMapper<T, M> {

	/**
	 * Maps a DTO to a Model object. If the existing model is provided, the data
	 * will be merged into it.
	 *
	 * @param dto           the DTO object containing the input data
	 * @param existingModel the existing model object, if any
	 * @return the populated model object
	 */
	M toModel(T dto, M existingModel);

	/**
	 * Converts a model object to a format suitable for database storage (e.g.,
	 * JSON).
	 *
	 * @param model the model object to be converted
	 * @return the model object in a format suitable for database storage
	 */
	String toDatabaseFormat(M model);

	/**
	 * Converts a JSONArray to a List of objects.
	 *
	 * @param jsonArray the JSONArray to be converted
	 * @return a list of objects
	 */
	<E> List<E> toList(JSONArray jsonArray);

	/**
	 * Converts a JSONObject to a model object.
	 *
	 * @param jsonObject the JSONObject to be converted
	 * @return the model object
	 */
	M toObject(JSONObject jsonObject);
}

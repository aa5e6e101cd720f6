/*
 * Turns JSON from a stream or a string into typed objects, lists or maps; each method fetches the
 * application's shared Jackson ObjectMapper and hands the input to readValue, so parse or mapping
 * failures propagate to the caller as exceptions.
 */
package com.alsanix.android.util;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.alsanix.android.core.MYTApplication;

import java.io.InputStream;
import java.util.List;
import java.util.Map;

public class MYTJsonUtil {

	/**
	 * The TypeReference carries the element type past erasure, so elements come back as T rather
	 * than untyped maps.
	 */
	public static <T> List<T> mapJsonListResult(TypeReference<List<T>> type, InputStream inputStream) throws Exception {
		ObjectMapper jsonMapper = MYTApplication.getJsonMapper();
		return jsonMapper.readValue(inputStream, type);
	}

	public static <T> List<T> mapJsonListResult(TypeReference<List<T>> type, String jsonString) throws Exception {
		ObjectMapper jsonMapper = MYTApplication.getJsonMapper();
		return jsonMapper.readValue(jsonString, type);
	}
	
	public static <K, V> Map<K, ? extends V> mapJsonMapResult(TypeReference<Map<K, ? extends V>> type, String jsonString) throws Exception {
		ObjectMapper jsonMapper = MYTApplication.getJsonMapper();
		return jsonMapper.readValue(jsonString, type);
	}

	/**
	 * A plain Class suffices here because the target type is not generic.
	 */
	public static <T> T mapJsonResult(Class<T> type, InputStream inputStream) throws Exception {
		ObjectMapper jsonMapper = MYTApplication.getJsonMapper();
		return jsonMapper.readValue(inputStream, type);
	}

	public static <T> T mapJsonResult(Class<T> type, String jsonString) throws Exception {
		ObjectMapper jsonMapper = MYTApplication.getJsonMapper();
		return jsonMapper.readValue(jsonString, type);
	}
}

// Stand-in for the EMF Mongo converter service: it keeps the converters it is given and converts nothing.
package org.evvino.emf.mongo.converter;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ConverterService {

	private final List<Object> converters = new CopyOnWriteArrayList<Object>();

	public void addConverter(Object converter) {
		converters.add(converter);
	}

	public List<Object> getConverters() {
		return converters;
	}
}

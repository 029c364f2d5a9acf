// Stand-in for the EMF Mongo BigDecimal converter: nothing in this project calls a conversion.
package org.evvino.emf.mongo.converter;

public class BigDecimalConverter {
}

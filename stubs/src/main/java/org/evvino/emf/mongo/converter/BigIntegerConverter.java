// Stand-in for the EMF Mongo BigInteger converter: nothing in this project calls a conversion.
package org.evvino.emf.mongo.converter;

public class BigIntegerConverter {
}

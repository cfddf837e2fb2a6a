/*
 * Contract for parsers: parseRS() returns the parsed records, and getType() tells which parser
 * kind it is.
 */
package com.garnevik.backcountrynavigator.utils.parser;

import com.garnevik.backcountrynavigator.utils.Const;

import java.util.List;

public interface DataParser {
    List<ResultSet> parseRS();
    Const.PARSER_TYPE getType();
}

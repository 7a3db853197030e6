package com.netflix.type;

/**
 * A country named by its ISO 3166 two-letter code (e.g. "US").
 */
public interface ISOCountry extends IdObject<String, ISOCountry>
{
}

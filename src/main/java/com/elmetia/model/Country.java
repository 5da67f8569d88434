/*
 * Holds display fields for one country entry.
 */
package com.elmetia.model;

public class Country
{
	public String title;

	public String subtitle;

	public int kind;

	public String label;

	public String url;
}

/*
 * Part of the replacement for the app's own server, written for this project: reads the data files
 * shipped in /backend/ and writes JSON answers, with the JDK only.
 */
package backend;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A data file is a list of records: "key=value" lines, a blank line between records, "#" starting
 * a comment line. The value is everything after the first "=".
 */
class Data
{
	static List<Map<String, String>> read(String name) throws IOException
	{
		List<Map<String, String>> records = new ArrayList<Map<String, String>>();
		InputStream input = Data.class.getResourceAsStream("/backend/" + name);
		if (input == null)
		{
			throw new IOException("Missing data file /backend/" + name);
		}
		BufferedReader reader = new BufferedReader(new InputStreamReader(input, StandardCharsets.UTF_8));
		Map<String, String> record = null;
		String line;
		while ((line = reader.readLine()) != null)
		{
			line = line.trim();
			if (line.length() == 0)
			{
				record = null;
			}
			else if (!line.startsWith("#") && line.indexOf('=') > 0)
			{
				if (record == null)
				{
					record = new LinkedHashMap<String, String>();
					records.add(record);
				}
				int separator = line.indexOf('=');
				record.put(line.substring(0, separator).trim(), line.substring(separator + 1).trim());
			}
		}
		reader.close();
		return records;
	}

	/**
	 * Whole numbers become Integer, others Double, so the JSON keeps "40" and "19.5" as written.
	 */
	static Number number(String text)
	{
		if (text.indexOf('.') < 0)
		{
			return Integer.valueOf(text.trim());
		}
		return Double.valueOf(text.trim());
	}

	static Map<String, Object> object(Object... keysAndValues)
	{
		Map<String, Object> result = new LinkedHashMap<String, Object>();
		for (int index = 0; index < keysAndValues.length; index += 2)
		{
			result.put((String) keysAndValues[index], keysAndValues[index + 1]);
		}
		return result;
	}

	static String json(Object value)
	{
		StringBuilder out = new StringBuilder();
		write(out, value);
		return out.toString();
	}

	private static void write(StringBuilder out, Object value)
	{
		if (value instanceof Map)
		{
			out.append('{');
			boolean first = true;
			for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet())
			{
				if (!first)
				{
					out.append(',');
				}
				first = false;
				write(out, String.valueOf(entry.getKey()));
				out.append(':');
				write(out, entry.getValue());
			}
			out.append('}');
		}
		else if (value instanceof List)
		{
			out.append('[');
			boolean first = true;
			for (Object item : (List<?>) value)
			{
				if (!first)
				{
					out.append(',');
				}
				first = false;
				write(out, item);
			}
			out.append(']');
		}
		else if (value instanceof String)
		{
			String text = (String) value;
			out.append('"');
			for (int index = 0; index < text.length(); index++)
			{
				char c = text.charAt(index);
				if (c == '"' || c == '\\')
				{
					out.append('\\').append(c);
				}
				else if (c == '\n')
				{
					out.append("\\n");
				}
				else if (c < 0x20)
				{
					out.append(String.format("\\u%04x", (int) c));
				}
				else
				{
					out.append(c);
				}
			}
			out.append('"');
		}
		else
		{
			// Numbers, booleans and null write as themselves
			out.append(value);
		}
	}
}

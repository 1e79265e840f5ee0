/*
 * Tests whether a marker string occurs within the first bytes of a restartable stream, skipping a
 * UTF-8 byte order mark if one is present.
 */
package com.cydevia.usdp.persistence.document.impl;

import com.cydevia.core.util.RestartableInputStream;

import java.io.IOException;

public class XMLHeaderTool
{
    private static final int[] UTF8_BOM = new int[] {0xEF, 0xBB, 0xBF};
 
    
    public static boolean hasInHeader(RestartableInputStream stream, String application, int headerSize) throws IOException
    {
        stream.restart();
        // Reads up to three bytes; if any of them differs from the BOM, the stream is rewound so
        // those bytes are scanned too.
        boolean hasUTF8_BOM = false;
        if (stream.read() == UTF8_BOM[0] && stream.read() == UTF8_BOM[1] && stream.read() == UTF8_BOM[2])
        	hasUTF8_BOM = true;
        if (!hasUTF8_BOM)
        	stream.restart();

        StringBuffer beginning = new StringBuffer();
        for (int i = 0; i < headerSize; i++)
        {
        	int ch = stream.read();
        	if (ch == -1)
        		break;
        	// Each byte becomes one char, so the match is byte-wise and suits ASCII markers.
        	beginning.append((char)ch);
        }

        String testString = beginning.toString();
        if (testString.indexOf(application) != -1)
		{
			return true;
		}
        
        return false;
    }
 
}

package com.evnolia.ars;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class XMLdataTest
{
  @Test
  public void encodeDecodeRoundTripAndOtherAmpersandsKept()
  {
    String text = "a<b> & \"c\" 'd'";
    assertEquals("a&lt;b&gt; &amp; &quot;c&quot; &apos;d&apos;", XMLdata.encode(text));
    assertEquals(text, XMLdata.decode(XMLdata.encode(text)));
    assertEquals("&lt;", XMLdata.decode("&amp;lt;"));
    assertEquals("a&b &nbsp; &#39; &", XMLdata.decode("a&b &nbsp; &#39; &"));
    assertNull(XMLdata.encode(null));
  }
}

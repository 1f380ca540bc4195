/*
 * Feeds XmlParser small UTF-8 documents and checks what its three readers return for present tags,
 * missing tags and tags outside the named element.
 */
package app.form;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class XmlParserTest {

    private static InputStream in(String xml) {
        return new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void parseArrayReadsTagsInsideElementInOrder() {
        String[] values = new XmlParser().parseArray(
                in("<r><user_id>x</user_id><result><user_id>7</user_id><has_company_image>true</has_company_image></result></r>"),
                "UTF-8", "result", "has_company_image", "user_id", "missing");
        // Only tags inside the result element count, so the outer user_id "x" is ignored. Values
        // follow the requested order, and a missing tag gives null.
        assertArrayEquals(new String[]{"true", "7", null}, values);
    }

    @Test
    public void parseTextGivesEmptyWhenAbsent() {
        XmlParser parser = new XmlParser();
        // The text is returned as written, with no URL decoding of "%20".
        assertEquals("a%20b", parser.parseText(in("<result><message>a%20b</message></result>"), "UTF-8", "result", "message"));
        assertEquals("", parser.parseText(in("<result><other>x</other></result>"), "UTF-8", "result", "message"));
    }

    @Test
    public void parseElementsSkipsElementsWithoutTags() {
        ArrayList<HashMap<String, String>> list = new XmlParser().parseElements(
                in("<r><info><index>0</index><message>m</message></info><info><x>1</x></info><info><url>/u</url></info></r>"),
                "", "info", "index", "message", "url");
        // The second info element holds none of the requested tags and is dropped, while the
        // third, with only url, is kept.
        assertEquals(2, list.size());
        assertEquals("m", list.get(0).get("message"));
        assertEquals("/u", list.get(1).get("url"));
    }
}

/*
 * Checks that the ids in R resolve, in the resources Robolectric loads, to the expected names, to
 * drawables that load, and to an XML file whose root element is network-security-config.
 */
package com.eldator.wildautofight.resources;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.res.Resources;
import android.content.res.XmlResourceParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Loads the resources that aapt packaged and resolves R's ids against them. */
@RunWith(RobolectricTestRunner.class)
public class RTest {
    @Test
    public void idsNameThePackagedResources() throws Exception {
        Resources resources = RuntimeEnvironment.getApplication().getResources();
        // getResourceName returns "package:type/name", so keeping the part after the colon makes
        // the check independent of the package name.
        assertEquals("drawable/icon_large", resources.getResourceName(R.drawable.icon_large).split(":")[1]);
        assertEquals("drawable/icon_small", resources.getResourceName(R.drawable.icon_small).split(":")[1]);
        assertEquals("xml/network_security_config", resources.getResourceName(R.xml.network_security_config).split(":")[1]);
        assertNotNull(resources.getDrawable(R.drawable.icon_large, null));
        assertNotNull(resources.getDrawable(R.drawable.icon_small, null));

        // Skipping events until the first start tag passes START_DOCUMENT and lands on the root
        // element.
        XmlResourceParser parser = resources.getXml(R.xml.network_security_config);
        while (parser.next() != XmlResourceParser.START_TAG) ;
        assertEquals("network-security-config", parser.getName());
    }
}

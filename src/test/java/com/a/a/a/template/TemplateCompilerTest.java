/*
 * Checks TemplateCompiler on its own, with no drawing: compile takes main data and an add-on, and
 * the compiled int array then feeds setCodes, getCodes, tag lookup and GS1 validation. Tilde
 * processing and GS1 mode are switched on through getState() before compile runs.
 */
package com.a.a.a.template;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class TemplateCompilerTest {

    @Test
    public void mainCodesAndAddOnAreSplitTheWayTheirUsersReadThem() {
        TemplateCompiler compiler = new TemplateCompiler();
        compiler.compile("400638133393", "12");
        // setCodes must be given the compiled array before getCodes can split it; true returns the
        // main part, false the add-on.
        compiler.setCodes(compiler.getCompiled());
        assertArrayEquals("400638133393".chars().toArray(), compiler.getCodes(true));
        assertArrayEquals("12".chars().toArray(), compiler.getCodes(false));

        compiler = new TemplateCompiler();
        compiler.compile("AB", "");
        compiler.setCodes(compiler.getCompiled());
        assertArrayEquals(new int[]{'A', 'B'}, compiler.getCodes(true));
        // An empty add-on yields null, not an empty array.
        assertNull(compiler.getCodes(false));
    }

    @Test
    public void tildeTokensAndGs1GroupsCompile() {
        TemplateCompiler compiler = new TemplateCompiler();
        compiler.getState().setProcessTilde(true);
        compiler.compile("A~065~rp", "");
        // "~065" becomes the single value 65, while "~rp" adds no value at all and only leaves a
        // tag of the type looked up next.
        assertArrayEquals(new int[]{'A', 65}, compiler.getCompiled());
        assertTrue(compiler.getTags().findByType(2760704) != null);

        compiler = new TemplateCompiler();
        compiler.getState().setGs1(true);
        assertTrue(compiler.isValid("(10)AB(21)C"));
        // Data without parenthesized groups fails GS1 validation.
        assertFalse(compiler.isValid("10AB"));
        compiler.compile("(10)AB(21)C", "");
        // first marker shifted by 16; FNC1 (1704224) after the marker of the group that follows the variable-length lot
        assertArrayEquals(new int[]{1704210, '1', '0', 'A', 'B', 1704194, 1704224, '2', '1', 'C'}, compiler.getCompiled());
    }
}

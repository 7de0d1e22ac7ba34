/*
 * Starts the activity with the static GL flag reset and checks the first engine calls: glResize
 * with the view size, then glInit, alInit, rungame, glRender and DrawItEnd.
 */
package com.elbetor.sickbricks;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.Arrays;
import java.util.List;

public class KandActivityTest extends KandTest
{
	@Test
	public void startReachesTheEngineInOrder() throws Exception
	{
		KandGL2View.isinit = false;
		start();
		await(() -> engine().contains("DrawItEnd()"));
		String resize = "glResize(" + KandActivity.view.getWidth() + ", " + KandActivity.view.getHeight() + ", ";
		List<String> start = calls("gl", "alInit", "rungame", "DrawItEnd");
		// Only the prefix is compared, since glResize logs more arguments after width and height.
		assertEquals(resize, start.get(0).substring(0, resize.length()));
		assertEquals(Arrays.asList("glInit()", "alInit()", "rungame()", "glRender()", "DrawItEnd()"), start.subList(1, 6));
	}
}

/*
 * Runs the generator's pre-generation checks against the runtime from TestRuntime. Each status is
 * reduced to its toString text so that whole result lists can be compared. Descriptions come
 * either from an empty model or from TestRuntime.DESCRIPTION, with bundle locations rewritten to
 * file URIs of the runtime jars.
 */
package com.zalnoren.tools.builder.generator.impl;

import static org.junit.Assert.assertEquals;

import com.zalnoren.tools.builder.ImageDescription;
import com.zalnoren.tools.builder.TestRuntime;
import com.zalnoren.tools.builder.internal.model.InternalModelFactory;
import com.zalnoren.tools.builder.internal.processors.DefaultProcessor;
import com.zalnoren.tools.builder.model.ImageDescriptionModel;
import com.zalnoren.tools.builder.model.ModelFactory;
import com.zalnoren.tools.builder.model.ValidationStatus;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The checks a description passes before an image is generated from it.
 */
public class DescriptionValidationTest {

  /**
   * Each test gets a new folder, so every test works on its own runtime tree.
   */
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void completeDescriptionIsValid() throws Exception {
    File rt = TestRuntime.create(tmp.getRoot());
    // A complete description yields exactly one status, an OK with an empty message, rendered as
    // "[OK] ".
    assertEquals(Arrays.asList("[OK] "), validate(rt, load(rt)));
  }

  @Test
  public void missingPartsAndBadResourcesAreErrors() throws Exception {
    File rt = TestRuntime.create(tmp.getRoot());
    // An empty model fails three checks, reported in this order: platform, JVM scripts, bundles.
    ImageDescriptionModel empty = ModelFactory.createDescription();
    assertEquals(Arrays.asList("[ERROR] No platform selected in the image description",
        "[ERROR] No JVM scripts selected in the image description",
        "[ERROR] No bundles selected in the image description"), validate(rt, empty));

    ImageDescriptionModel image = load(rt);
    // The resource file exists, so the only fault left is its target path climbing out with "..".
    File res = tmp.newFile("res.txt");
    com.zalnoren.tools.builder.model.ResourceModel resource = ModelFactory.createFilesystemResource(res.getPath());
    resource.setTargetPath("../outside.txt");
    image.addComponent(resource);
    // The rest of the loaded description is valid, so this is the only status returned.
    assertEquals(Collections.singletonList("[ERROR] Resource " + resource.getLocation()
        + " has target path, which references parent folder with '..'"), validate(rt, image));
  }

  /**
   * The generator is given only the runtime location property, with null for its other arguments.
   */
  private static List<String> validate(File rt, ImageDescription image) throws Exception {
    ImageGeneratorImpl generator = new ImageGeneratorImpl();
    generator.initialize(null, Collections.<String, Object>singletonMap("com.zalnoren.tools.builder.runtimeLocation",
        rt.getPath()), null);
    List<String> result = new ArrayList<String>();
    // The order of the statuses is kept, because the assertions compare ordered lists.
    for (ValidationStatus status : generator.validateDescription(image, null)) {
      result.add(status.toString());
    }
    return result;
  }

  /** The description of TestRuntime, with the runtime's jars as file: bundles (no PDE needed). */
  private static ImageDescriptionModel load(File rt) throws Exception {
    String xml = TestRuntime.DESCRIPTION;
    for (String name : new String[] { "test.a:1.0.0", "test.b:2.0.0" }) {
      // The first six characters are the symbolic name, for example "test.a:1.0.0" gives "test.a"
      // and the file machine/bundles/test.a.jar.
      File jar = new File(rt, "machine/bundles/" + name.substring(0, 6) + ".jar");
      // Each target: location becomes the file: URI of the jar, so the description resolves
      // without a target platform.
      xml = xml.replace("target:" + name, jar.toURI().toString());
    }
    // The description is loaded with the URI of test.img as its base, as if it had been read from
    // that file.
    return new InternalModelFactory(new DefaultProcessor()).loadDescription(
        new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)), new File(rt, "test.img").toURI().toString());
  }
}

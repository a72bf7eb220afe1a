/*
 * Checks how VMModelImpl mirrors its platform list into numbered attributes. Shrinking the list
 * must remove the higher-numbered attribute rather than leave the old value behind.
 */
package com.zalnoren.tools.builder.internal.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.zalnoren.tools.builder.generator.components.Cpu;
import com.zalnoren.tools.builder.generator.components.Os;
import com.zalnoren.tools.builder.generator.components.PlatformModelFactory;

import java.util.Arrays;

import org.junit.Test;

/**
 * A VM's platforms are kept as attributes too, which is what an image description stores.
 */
public class VMModelImplTest {

  @Test
  public void fewerPlatformsLeaveNoStaleAttributes() {
    VMModelImpl vm = new VMModelImpl("predefined:jvm");
    PlatformModelImpl linux = PlatformModelFactory.getModel(Os.LINUX, Cpu.X86_64, null);
    // Two platforms are set first, then one; the second call must clear index 1 from the attribute
    // map.
    vm.setPlatforms(Arrays.asList(linux, PlatformModelFactory.getModel(Os.WINNT, Cpu.X86, null)));
    vm.setPlatforms(Arrays.asList(linux));
    // The remaining Linux x86_64 platform is stored at index 0 as the text "Linux;x86_64;".
    assertEquals("Linux;x86_64;", vm.getAttribute(VMModelImpl.PLATFORM_ATTRIBUTE_PREFIX + 0));
    assertFalse(vm.getAttributes().containsKey(VMModelImpl.PLATFORM_ATTRIBUTE_PREFIX + 1));
  }
}

// Stand-in for Iris (no registry serves it): where a shader program's uniforms are declared, each read from a supplier.
package net.irisshaders.iris.gl.uniform;

import java.util.function.DoubleSupplier;
import java.util.function.Supplier;

import org.joml.Vector2f;

public interface DynamicUniformHolder {
    DynamicUniformHolder uniform1f(UniformUpdateFrequency frequency, String name, DoubleSupplier value);

    DynamicUniformHolder uniform2f(UniformUpdateFrequency frequency, String name, Supplier<Vector2f> value);
}

/*
 * Rejects a grow factor outside the inclusive range 0 to 100 during JCommander parsing, while an
 * absent (null) value passes.
 */
package io.valdavan.texture.resizer;

import com.beust.jcommander.IValueValidator;
import com.beust.jcommander.ParameterException;

public class GrowFactorValidator implements IValueValidator<Float> {
    @Override
    public void validate(String name, Float value) throws ParameterException {
        if (value != null && (value < 0F || value > 100F))
            throw new ParameterException("Grow factor not between 0 and 100");
    }
}

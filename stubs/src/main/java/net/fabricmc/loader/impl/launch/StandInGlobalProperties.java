/*
 * Each resolved key wraps only its name, so resolving a name twice reaches the same value, and an
 * absent value gives the default.
 */
package net.fabricmc.loader.impl.launch;

import java.util.HashMap;
import java.util.Map;

import org.spongepowered.asm.service.IGlobalPropertyService;
import org.spongepowered.asm.service.IPropertyKey;

/** Mixin's global properties for the loader stand-in: a plain map. */
public final class StandInGlobalProperties implements IGlobalPropertyService {

    private final Map<String, Object> values = new HashMap<>();

    private record Key(String name) implements IPropertyKey {
    }

    @Override
    public IPropertyKey resolveKey(String name) {
        return new Key(name);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getProperty(IPropertyKey key) {
        return (T) this.values.get(((Key) key).name());
    }

    @Override
    public void setProperty(IPropertyKey key, Object value) {
        this.values.put(((Key) key).name(), value);
    }

    @Override
    public <T> T getProperty(IPropertyKey key, T defaultValue) {
        T value = getProperty(key);
        return value != null ? value : defaultValue;
    }

    @Override
    public String getPropertyString(IPropertyKey key, String defaultValue) {
        Object value = this.values.get(((Key) key).name());
        return value != null ? value.toString() : defaultValue;
    }
}

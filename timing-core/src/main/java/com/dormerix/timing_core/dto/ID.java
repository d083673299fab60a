package com.dormerix.timing_core.dto;

import java.util.Objects;

/**
 * An id holder used as a map and set key. Two IDs are equal when they hold the same number, so a
 * fresh ID finds the entries stored under an older one.
 */
public class ID
{
    public Long id;

    public ID(Long id)
    {
        this.id = id;
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o) { return true; }
        if (!(o instanceof ID)) { return false; }
        return Objects.equals(id, ((ID) o).id);
    }

    @Override
    public int hashCode()
    {
        return Objects.hashCode(id);
    }

    @Override
    public String toString()
    {
        return String.valueOf(id);
    }
}

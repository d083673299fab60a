package com.dormerix.timing_core.dto;

/**
 * A factor of one type (for example a PAX index) that a class's raw times are multiplied by.
 */
public class CompClassModifier
{
    public String type;
    public double amount;
    public Long compClassId;

    public CompClassModifier(String type, double amount, Long compClassId)
    {
        this.type = type;
        this.amount = amount;
        this.compClassId = compClassId;
    }
}

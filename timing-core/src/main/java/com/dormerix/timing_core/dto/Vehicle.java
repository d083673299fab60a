package com.dormerix.timing_core.dto;

public class Vehicle
{
    public ID id;
    public String color;
    public ID competitor_id;
    public Integer year;
    public String make;
    public String model;
    public Integer number;

    /**
     * Year, make and model, with the colour after them, leaving out what is unknown. For example
     * "2004 Mazda Miata (Red)".
     */
    public String getReadable()
    {
        StringBuilder sb = new StringBuilder();
        for (Object part : new Object[]{year, make, model})
        {
            if (part != null && !part.toString().isEmpty())
            {
                if (sb.length() > 0) { sb.append(" "); }
                sb.append(part);
            }
        }
        if (color != null && !color.isEmpty())
        {
            if (sb.length() > 0) { sb.append(" "); }
            sb.append("(").append(color).append(")");
        }
        return sb.toString();
    }
}

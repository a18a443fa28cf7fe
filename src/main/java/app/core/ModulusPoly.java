/*
 * Holds a polynomial whose coefficients are elements of a ModulusGF field and does its arithmetic
 * through that field's add, subtract and multiply. Coefficients are stored from the highest degree
 * down to the constant term. The constructor strips leading zeros, so every instance is either the
 * zero polynomial [0] or has a nonzero leading coefficient. Each operation builds a new
 * coefficient array and passes it back through the constructor, which restores that form. Operands
 * must share the same field, or add, subtract and multiply throw.
 */
package app.core;

public final class ModulusPoly
{
    public final ModulusGF field;
    public final int coefficients[];

    public ModulusPoly(ModulusGF modulusGF, int ai[])
    {
        // An empty array has no degree, so it is rejected.
        if(ai.length == 0)
            throw new IllegalArgumentException();
        field = modulusGF;
        int i = ai.length;
        // Leading zeros are dropped: [0, 0, 3, 5] gives j = 2 and keeps [3, 5], meaning 3x + 5,
        // while all zeros such as [0, 0] collapse to [0].
        if(i > 1 && ai[0] == 0)
        {
            int j = 1;
            while(j < i && ai[j] == 0)
                j++;
            if(j == i)
            {
                coefficients = (new int[] {
                    0
                });
            } else
            {
                coefficients = new int[i - j];
                System.arraycopy(ai, j, coefficients, 0, coefficients.length);
            }
        } else
        {
            // With no leading zero the caller's array itself is kept, without copying.
            coefficients = ai;
        }
    }

    public int getDegree()
    {
        return coefficients.length - 1;
    }

    public boolean isZero()
    {
        // Checking only the first entry is enough because the constructor leaves a leading zero
        // only in the zero polynomial.
        return coefficients[0] == 0;
    }

    public int getCoefficient(int i)
    {
        // Indexes from the end because storage is highest degree first: for [3, 5],
        // getCoefficient(0) is 5 and getCoefficient(1) is 3.
        return coefficients[(coefficients.length - 1) - i];
    }

    public int evaluateAt(int i)
    {
        if(i == 0)
            return getCoefficient(0);
        if(i == 1)
        {
            // At x = 1 every power is 1, so the value is just the field sum of all coefficients.
            int j = 0;
            int ai[] = coefficients;
            int k = ai.length;
            for(int l = 0; l < k; l++)
            {
                int i1 = ai[l];
                j = field.add(j, i1);
            }

            return j;
        }
        // Horner's rule from the leading coefficient: for [3, 5] at x = 2, j starts at 3 and
        // becomes 2·3 + 5, using the field's multiply and add.
        int j = coefficients[0];
        int k = coefficients.length;
        for(int i1 = 1; i1 < k; i1++)
            j = field.add(field.multiply(i, j), coefficients[i1]);

        return j;
    }

    public ModulusPoly add(ModulusPoly modulusPoly)
    {
        if(!field.equals(modulusPoly.field))
            throw new IllegalArgumentException("ModulusPolys do not have same ModulusGF field");
        if(isZero())
            return modulusPoly;
        if(modulusPoly.isZero())
            return this;
        int ai[] = coefficients;
        int ai1[] = modulusPoly.coefficients;
        // Swaps so ai is the shorter array; the longer one's extra high-degree terms are copied
        // unchanged, for example lengths 4 and 2 give i = 2 copied entries and two summed ones.
        if(ai.length > ai1.length)
        {
            int ai2[] = ai;
            ai = ai1;
            ai1 = ai2;
        }
        int ai3[] = new int[ai1.length];
        int i = ai1.length - ai.length;
        System.arraycopy(ai1, 0, ai3, 0, i);
        for(int j = i; j < ai1.length; j++)
            ai3[j] = field.add(ai[j - i], ai1[j]);

        // The constructor trims any leading zeros left when the top terms cancel.
        return new ModulusPoly(field, ai3);
    }

    public ModulusPoly subtract(ModulusPoly modulusPoly)
    {
        if(!field.equals(modulusPoly.field))
            throw new IllegalArgumentException("ModulusPolys do not have same ModulusGF field");
        if(modulusPoly.isZero())
            return this;
        else
            return add(modulusPoly.negate());
    }

    public ModulusPoly multiply(ModulusPoly modulusPoly)
    {
        if(!field.equals(modulusPoly.field))
            throw new IllegalArgumentException("ModulusPolys do not have same ModulusGF field");
        if(isZero() || modulusPoly.isZero())
            return field.getZero();
        int ai[] = coefficients;
        int i = ai.length;
        int ai1[] = modulusPoly.coefficients;
        int j = ai1.length;
        // The product has degree equal to the sum of degrees, so i + j - 1 entries; since both
        // arrays are highest first, the term pair at positions k and i1 lands at k + i1.
        int ai2[] = new int[(i + j) - 1];
        for(int k = 0; k < i; k++)
        {
            int l = ai[k];
            for(int i1 = 0; i1 < j; i1++)
                ai2[k + i1] = field.add(ai2[k + i1], field.multiply(l, ai1[i1]));

        }

        return new ModulusPoly(field, ai2);
    }

    public ModulusPoly negate()
    {
        int i = coefficients.length;
        int ai[] = new int[i];
        for(int j = 0; j < i; j++)
            ai[j] = field.subtract(0, coefficients[j]);

        return new ModulusPoly(field, ai);
    }

    public ModulusPoly multiplyByScalar(int i)
    {
        // Scalars 0 and 1 are answered without building a new array.
        if(i == 0)
            return field.getZero();
        if(i == 1)
        {
            return this;
        } else
        {
            int j = coefficients.length;
            int ai[] = new int[j];
            for(int k = 0; k < j; k++)
                ai[k] = field.multiply(coefficients[k], i);

            return new ModulusPoly(field, ai);
        }
    }

    /**
     * Multiplies by j·x^i: the extra i entries at the end of the array stay 0, shifting every term
     * up i degrees, so [3, 5] with i = 2 and j = 4 gives the field products of 12x^3 + 20x^2.
     */
    public ModulusPoly multiplyByMonomial(int i, int j)
    {
        if(i < 0)
            throw new IllegalArgumentException();
        if(j == 0)
        {
            return field.getZero();
        } else
        {
            int k = coefficients.length;
            int ai[] = new int[k + i];
            for(int l = 0; l < k; l++)
                ai[l] = field.multiply(coefficients[l], j);

            return new ModulusPoly(field, ai);
        }
    }

    @Override
    public String toString()
    {
        // Prints terms from highest degree down and skips zero ones; a coefficient of 1 is left
        // out except on the constant, so [1, 0, -2] prints as "x^2 - 2".
        StringBuilder stringBuilder = new StringBuilder(8 * getDegree());
        for(int i = getDegree(); i >= 0; i--)
        {
            int j = getCoefficient(i);
            if(j != 0)
            {
                if(j < 0)
                {
                    stringBuilder.append(" - ");
                    j = -j;
                } else
                if(stringBuilder.length() > 0)
                    stringBuilder.append(" + ");
                if(i == 0 || j != 1)
                    stringBuilder.append(j);
                if(i != 0)
                    if(i == 1)
                    {
                        stringBuilder.append('x');
                    } else
                    {
                        stringBuilder.append("x^");
                        stringBuilder.append(i);
                    }
            }
        }

        return stringBuilder.toString();
    }
}

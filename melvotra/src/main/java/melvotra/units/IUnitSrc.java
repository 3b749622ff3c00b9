package melvotra.units;

import org.jscience.physics.units.Unit;

/** The unit that a field shows its value in */
public interface IUnitSrc {
    Unit getUnit();
}

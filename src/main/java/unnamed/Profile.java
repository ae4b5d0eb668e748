package unnamed;

/**
 * Type of the unused field Creature.ownerProfile; nothing else refers to it.
 */
public class Profile {
}

/*
 * Configures a scripted bot by handing the framework a MyBehaviour instance and a plan file path
 * built under the configured projects directory. After preparation it fills that behaviour's
 * itemsToRunAround with the weapons, ammo, armor and special items that memory reports as known,
 * then shuffles the list and sets the bot's skill level to 3. On the first logic tick it also
 * turns automatic tracing off before passing control to the base logic.
 */
package melnevel;

import cz.cuni.pogamut.MessageObjects.Ammo;
import cz.cuni.pogamut.MessageObjects.Armor;
import cz.cuni.pogamut.MessageObjects.Special;
import cz.cuni.pogamut.MessageObjects.Weapon;
import cz.cuni.pogamut.exceptions.PogamutException;
import cz.cuni.pogamut.exceptions.ScriptedAgentException;
import cz.cuni.sposhBot.java.JavaBehaviour;
import cz.cuni.sposhBot.java.SPoshBot;
import cz.cuni.utils.Config;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

public class Main extends SPoshBot {

    public Main() throws ScriptedAgentException {
	}

    @Override
    protected JavaBehaviour getBehaviour() {
        // postPrepareAgent casts behaviour to MyBehaviour, which relies on this method returning
        // that class; the log and this bot are passed so the behaviour can reach memory, body and
        // map.
        return new MyBehaviour("MyBehaviour", log, this);
    }

    @Override
    protected String getPlanFile() {
        // The path is joined with File.separator, so it uses the platform's separator, and it
        // points into the project's source tree beside this package.
        return Config.getProjectsPath() +
    	   File.separator + "JaneDoe-DM-IXLARA" +
    	   File.separator + "src" +
           File.separator + "melnevel" +
           File.separator + "ixlaraPlan.lap";
    }

    @Override
	protected void prePrepareAgent() throws PogamutException {
		super.prePrepareAgent();
	}

    @Override
	protected void postPrepareAgent() throws PogamutException {
		super.postPrepareAgent();
        ArrayList<Weapon> weaps;
        ArrayList<Ammo> ammos;
        ArrayList<Armor> armors;
        ArrayList<Special> specials;

        weaps = getMemory().getKnownWeapons();
        ammos = getMemory().getKnownAmmos();
        armors = getMemory().getKnownArmors();
        specials = getMemory().getKnownSpecials();

        // setup item to run around
        for(Weapon weap : weaps)
            ((MyBehaviour)(behaviour)).itemsToRunAround.add(weap);
        for(Ammo ammo : ammos)
            ((MyBehaviour)(behaviour)).itemsToRunAround.add(ammo);
        for(Armor armor : armors)
            ((MyBehaviour)(behaviour)).itemsToRunAround.add(armor);
        for(Special special : specials)
            ((MyBehaviour)(behaviour)).itemsToRunAround.add(special);

        log.info("Items to run around initialized to: " + ((MyBehaviour)(behaviour)).itemsToRunAround.toString());
        // Shuffling comes after the log line, so the logged order is memory's order, while the
        // list the behaviour keeps is in a random order that differs between runs.
        Collections.shuffle((((MyBehaviour)(behaviour)).itemsToRunAround));

        body.initializer.setBotSkillLevel(3);
	}

    protected void doLogic() {
        // The flag makes the auto-trace call happen once, on the first tick, instead of on every
        // tick.
        if (first) {
            getBody().configureAutoTrace(false);
            first = false;
        }
        super.doLogic();
    }

    private boolean first = true;

	protected void shutdownAgent() throws PogamutException {
		super.shutdownAgent();
	}

    public static void main(String args[]) {
    }

}

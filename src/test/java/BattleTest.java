/*
 * Plays battles in the running game with keys and checks what they leave in MainCanvas's shared
 * and per-member state. Each test starts from a fresh new game and walks into area 0's enemy with
 * fight. Between commands it waits on ready, because a battle only acts on a key once its state
 * byte reads 1. The command is chosen through the highlight, which battles keep, so command has to
 * run before key 53 confirms it. The last test calls the damage, reward, cost and experience
 * formulas directly.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** Battles, and the rules of damage, rewards, experience and skills. */
public class BattleTest {
    MainCanvas game;

    @Before
    public void newGame() {
        Play.newGame();
        game = Play.game;
    }

    /** Up into the enemy of area 0; returns the battle once it waits for a command. */
    byte[] fight() {
        Play.street(11);
        Play.key(Play.UP, Play.UP);
        return ready(Play.top());
    }

    byte[] ready(byte[] battle) {
        assertEquals(3, battle[4]);
        // Byte 7 at 1 means the battle waits for a command; the removal case lets a finished
        // battle end the wait instead of running into the 20 s timeout.
        Play.until(() -> battle[7] == 1 || !game.objectList.contains(battle));
        return battle;
    }

    /** Moves the command highlight (0 attack, 1 skill, 2 item, 3 retreat), which battles keep. */
    void command(int index) {
        while (game.commandIndex[0] != index) Play.key(Play.RIGHT);
    }

    /** Attacks until the battle is over. */
    void attack(byte[] battle) {
        command(0);
        // Removal from objectList is the only end condition, so the loop keeps attacking through
        // every round until then.
        while (game.objectList.contains(battle)) {
            Play.key(53);
            ready(battle);
        }
    }

    @Test
    public void aWonBattlePaysGoldItemsAndExperience() {
        attack(fight());
        assertTrue(MainCanvas.texts[7].startsWith("战斗胜利。得到 "));
        // A new game starts with 913 gold, so the win paid between 80 and 100.
        assertTrue(MainCanvas.gold >= 993 && MainCanvas.gold <= 1013);
        assertEquals(6, game.inventory[0]);
        // The 50 added is the figure rewardOf((short) 3) returns in the rules test.
        assertEquals(1224 + 50, game.exp[0]);
        assertTrue(game.hp[0] < 575);
        assertEquals(1, MainCanvas.currentTrigger[1] & 1);
    }

    @Test
    public void quickItemsAndTheGuardSkillListedByMp() {
        game.hp[0] = 100;
        game.mp[0] = 100;
        byte[] battle = fight();
        // Key 1 uses an item straight from the command prompt: slot 0 drops by one and hp goes
        // from 100 to 272. Key 3 then does the same with slot 1 and mp.
        Play.key(49);
        ready(battle);
        assertEquals(4, game.inventory[0]);
        assertEquals(272, game.hp[0]);
        Play.key(51);
        ready(battle);
        assertEquals(4, game.inventory[1]);
        assertEquals(272, game.mp[0]);
        // Attack skill costs 270 and guard 260 at level 5: with 265 mp only guard is listed.
        game.learnCount[0] = 2;
        game.learnedSkills[0][0] = MainCanvas.SKILL_ATTACK;
        game.learnedSkills[0][1] = MainCanvas.SKILL_GUARD;
        game.mp[0] = 265;
        command(1);
        Play.key(53);
        byte[] skills = Play.top();
        assertEquals(1, skills[11]);
        assertEquals(MainCanvas.SKILL_GUARD, skills[13]);
        Play.key(53);
        ready(battle);
        // 265 mp less guard's 260 leaves 5, and hp is back at the full 575.
        assertEquals(5, game.mp[0]);
        assertEquals(575, game.hp[0]);
        // Only the low 16 bits are compared: 303 with bit 15 set.
        assertEquals(303 | 0x8000, MainCanvas.lastDamage & 0xFFFF);
    }

    @Test
    public void aSecondMembersConfirmedGuardEndsTheRoundAndTheEnemyStrikes() {
        // partySize is static and the game lives for the whole JVM, so the finally puts it back to
        // 1, or later tests would fight with two members.
        MainCanvas.partySize = 2;
        try {
            game.level[1] = 5;
            game.hp[1] = game.maxHp[1] = 575;
            game.mp[1] = game.maxMp[1] = 575;
            game.learnCount[1] = 1;
            game.learnedSkills[1][0] = MainCanvas.SKILL_GUARD;
            // command only moves member 0's highlight, so member 1's is set to skill here
            // directly.
            game.commandIndex[1] = 1;
            byte[] battle = fight();
            // Enough hp that member 0's attack cannot end the battle before member 1 acts.
            MainCanvas.enemyHp = 10000;
            command(0);
            Play.key(53);
            Play.until(() -> MainCanvas.activeMember == 1 && battle[7] == 1);
            Play.key(53, 53);
            Play.until(() -> battle[7] == 14);
            Play.key(53);
            ready(battle);
            assertEquals(0, game.memberFlags[0]);
            assertEquals(0, game.memberFlags[1]);
        } finally {
            MainCanvas.partySize = 1;
        }
    }

    @Test
    public void retreatLeavesTheEnemyAndDefeatEndsAtZeroHp() {
        byte[] battle = fight();
        command(3);
        // Retreat removes the battle but leaves the enemy on the map, which is why one step up
        // later meets it again.
        Play.key(53);
        assertEquals("暂不与你纠缠！", MainCanvas.texts[7]);
        assertFalse(game.objectList.contains(battle));
        assertEquals(0, MainCanvas.currentTrigger[1] & 1);
        Play.key(53);
        game.hp[0] = 1;
        Play.key(Play.UP);
        attack(ready(Play.top()));
        assertEquals("人间的魔物竟然这么强。", MainCanvas.texts[7]);
        assertEquals(0, game.hp[0]);
        assertEquals(-1, game.memberIds[0]);
    }

    @Test
    public void anEnemyFlagged64FightsASecondPhaseThenLevelsThePlayerUp() {
        Play.meetTheBoss();
        byte[] battle = ready(Play.top());
        assertEquals(160, MainCanvas.enemyHp);
        command(0);
        Play.key(53);
        ready(battle);
        assertEquals(0, battle[5] & 64);
        assertEquals(160, MainCanvas.enemyHp);
        assertEquals(32, MainCanvas.frameKey);
        attack(battle);
        assertTrue(MainCanvas.texts[7].contains("升为6级，学会破天箭"));
        assertEquals(6, game.level[0]);
        assertEquals(6, game.rank);
        assertEquals(1, game.inventory[10]);
        assertTrue(Play.hidden(1, 1));
        assertEquals(64, battle[5] & 64);
    }

    @Test
    public void damageRewardExperienceAndSkillCostFollowTheirRules() {
        assertEquals(102, game.damageOf((short) 3, (short) 99));
        assertEquals(100, game.damageOf((short) 28, (short) 99));
        assertEquals(75, game.rawDamage((short) 3, (short) 99, 0));
        assertEquals(1800, game.rawDamage((short) 17, (short) 99, 0));
        assertEquals(50, game.rewardOf((short) 3));
        assertEquals(12000, game.rewardOf((short) 17));
        assertEquals(270, game.skillCost(MainCanvas.SKILL_ATTACK));
        assertEquals(260, game.skillCost(MainCanvas.SKILL_GUARD));
        // 1192 more experience leaves member 0 at level 5, and a single further point reaches 6,
        // which also raises max hp to 720.
        assertEquals("获得1192点经验", game.gainExp(1192, 0));
        assertEquals(5, game.level[0]);
        assertTrue(game.gainExp(1, 0).endsWith("升为6级，学会破天箭"));
        assertEquals(6, game.level[0]);
        assertEquals(720, game.maxHp[0]);
    }
}

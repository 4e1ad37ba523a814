// Stand-in for the face service's "person" sub-service (part of FaceService). Test only: the real service runs on the terminal.
package com.pelnelio.stubs;

import com.pelnelio.fr.Administrator;
import com.pelnelio.fr.FaceBufferRef;
import com.pelnelio.fr.IPersonService;
import com.pelnelio.fr.Person;
import com.pelnelio.fr.PersonManager;
import com.pelnelio.fr.pass.Passable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Stand-in for the face service's "person" sub-service (part of {@link FaceService}): the person
 * and administrator database, kept in the order given. A face buffer given with a person supplies
 * its light feature. Person has no fields for passes, group or type, so tests tie them to a uuid
 * with {@link #putPass}, {@link #setGroup} and {@link #setType}; the look-ups read those.
 */
public class FaceServicePersons extends IPersonService.Stub {
    /** Rows of a page for getPersonList, getPersonListLikeName and the like. */
    public static final int PAGE = 20;

    private final FaceServiceResource mResource;
    private final Map<String, Person> mPersons = new LinkedHashMap<>();
    private final Map<String, Administrator> mAdmins = new LinkedHashMap<>();
    private final Map<String, Map<Integer, String>> mPasses = new HashMap<>();
    private final Map<String, String> mGroups = new HashMap<>();
    private final Map<String, Integer> mTypes = new HashMap<>();
    private final Set<String> mSmallN = new HashSet<>();

    FaceServicePersons(FaceServiceResource resource) {
        mResource = resource;
    }

    synchronized void reset() {
        mPersons.clear();
        mAdmins.clear();
        mPasses.clear();
        mGroups.clear();
        mTypes.clear();
        mSmallN.clear();
    }

    /** Ties a pass (a Passable.PassType value and its number) to the person of that uuid. */
    public synchronized void putPass(String uuid, int passType, String pass) {
        mPasses.computeIfAbsent(uuid, k -> new HashMap<>()).put(passType, pass);
    }

    /** Puts the person of that uuid in a group (used by small-N and matching by group). */
    public synchronized void setGroup(String uuid, String groupId) {
        mGroups.put(uuid, groupId);
    }

    /** Gives the person of that uuid a PersonManager type (NORMAL_PERSON_TYPE until then). */
    public synchronized void setType(String uuid, int type) {
        mTypes.put(uuid, type);
    }

    /** Copies of the persons of the type; for SMALLN_PERSON_TYPE, those put in small-N. */
    synchronized List<Person> ofType(int type) {
        List<Person> result = new ArrayList<>();
        for (Person p : mPersons.values()) {
            boolean in = type == PersonManager.SMALLN_PERSON_TYPE ? mSmallN.contains(p.getUuid())
                    : typeOf(p.getUuid()) == type;
            if (in) {
                result.add(StandIns.copy(p, Person.CREATOR));
            }
        }
        return result;
    }

    /** Copies of the persons whose uuid is an administrator's. */
    synchronized List<Person> admins() {
        List<Person> result = new ArrayList<>();
        for (String uuid : mAdmins.keySet()) {
            if (mPersons.containsKey(uuid)) {
                result.add(StandIns.copy(mPersons.get(uuid), Person.CREATOR));
            }
        }
        return result;
    }

    private int typeOf(String uuid) {
        Integer type = mTypes.get(uuid);
        return type == null ? PersonManager.NORMAL_PERSON_TYPE : type;
    }

    private interface Rule {
        boolean holds(Person p);
    }

    private List<Person> select(Rule rule, int offset, int limit) {
        List<Person> result = new ArrayList<>();
        int index = 0;
        for (Person p : mPersons.values()) {
            if (rule.holds(p) && index++ >= offset && result.size() < limit) {
                result.add(StandIns.copy(p, Person.CREATOR));
            }
        }
        return result;
    }

    private List<Person> byPass(int passType, String pass) {
        return select(p -> pass != null && mPasses.containsKey(p.getUuid())
                && pass.equals(mPasses.get(p.getUuid()).get(passType)), 0, Integer.MAX_VALUE);
    }

    private boolean blocked(int passType, String pass) {
        for (Person p : byPass(passType, pass)) {
            if (typeOf(p.getUuid()) == PersonManager.BLOCKED_PERSON_TYPE) {
                return true;
            }
        }
        return false;
    }

    /** The person as stored: a copy, with the light feature of the face buffer if one is given. */
    private Person stored(Person person, FaceBufferRef face) {
        Person copy = StandIns.copy(person, Person.CREATOR);
        if (face != null) {
            copy.setLightFeature(FaceServiceRobot.featureOf(mResource, face));
        }
        return copy;
    }

    @Override
    public synchronized boolean addAdministrator(Administrator admin) {
        if (admin == null || admin.getUuid() == null || mAdmins.containsKey(admin.getUuid())) {
            return false;
        }
        mAdmins.put(admin.getUuid(), StandIns.copy(admin, Administrator.CREATOR));
        return true;
    }

    @Override
    public synchronized void deleteAdminByUuid(String uuid) {
        mAdmins.remove(uuid);
    }

    @Override
    public synchronized boolean updateAdmin(Administrator admin) {
        if (admin == null || !mAdmins.containsKey(admin.getUuid())) {
            return false;
        }
        mAdmins.put(admin.getUuid(), StandIns.copy(admin, Administrator.CREATOR));
        return true;
    }

    @Override
    public synchronized Administrator getAdminByUuid(String uuid) {
        return StandIns.copy(mAdmins.get(uuid), Administrator.CREATOR);
    }

    @Override
    public synchronized List<Administrator> getAdministratorList() {
        List<Administrator> result = new ArrayList<>();
        for (Administrator admin : mAdmins.values()) {
            result.add(StandIns.copy(admin, Administrator.CREATOR));
        }
        return result;
    }

    @Override
    public synchronized long getAdminCount() {
        return mAdmins.size();
    }

    @Override
    public synchronized void deleteAllAdmin() {
        mAdmins.clear();
    }

    /**
     * 0 when added; -1 for a missing or taken uuid, or a face buffer holding no face.
     */
    @Override
    public synchronized int addPerson(Person person, FaceBufferRef face) {
        if (person == null || person.getUuid() == null || mPersons.containsKey(person.getUuid())) {
            return -1;
        }
        Person copy = stored(person, face);
        if (face != null && copy.getLightFeature() == null) {
            return -1;
        }
        mPersons.put(copy.getUuid(), copy);
        return 0;
    }

    @Override
    public synchronized List<Person> getPersonList(int offset) {
        return select(p -> true, offset, PAGE);
    }

    @Override
    public synchronized List<Person> getPersonListLimit(int offset, int limit) {
        return select(p -> true, offset, limit);
    }

    @Override
    public synchronized void deleteAllPerson() {
        mPersons.clear();
        mSmallN.clear();
    }

    @Override
    public synchronized void deletePersonByUuid(String uuid) {
        mPersons.remove(uuid);
        mSmallN.remove(uuid);
    }

    /** False for an unknown uuid or a face buffer holding no face. */
    @Override
    public synchronized boolean updatePerson(Person person, FaceBufferRef face) {
        if (person == null || !mPersons.containsKey(person.getUuid())) {
            return false;
        }
        Person copy = stored(person, face);
        if (face != null && copy.getLightFeature() == null) {
            return false;
        }
        mPersons.put(copy.getUuid(), copy);
        return true;
    }

    @Override
    public synchronized Person getPersonByUuid(String uuid) {
        return StandIns.copy(mPersons.get(uuid), Person.CREATOR);
    }

    @Override
    public synchronized List<Person> getPersonListByPassType(int passType, String pass) {
        return byPass(passType, pass);
    }

    @Override
    public synchronized List<Person> getPersonByQrCode(String qr) {
        return byPass(Passable.PassType.QR_CODE.getValue(), qr);
    }

    @Override
    public synchronized List<Person> getPersonListByIdCard(String id) {
        return byPass(Passable.PassType.ID_CARD.getValue(), id);
    }

    /** Puts the persons of the group in small-N; returns how many the group holds. */
    @Override
    public synchronized int addPersonToSmallN(String groupId) {
        int count = 0;
        for (String uuid : mPersons.keySet()) {
            if (groupId != null && groupId.equals(mGroups.get(uuid))) {
                mSmallN.add(uuid);
                count++;
            }
        }
        return count;
    }

    @Override
    public synchronized void deletePeopleFromSmallN(String groupId) {
        mSmallN.removeIf(uuid -> Objects.equals(groupId, mGroups.get(uuid)));
    }

    @Override
    public synchronized void deleteAllFromSmallN() {
        mSmallN.clear();
    }

    @Override
    public synchronized List<Person> getPersonByIcCard(String ic) {
        return byPass(Passable.PassType.IC_CARD.getValue(), ic);
    }

    @Override
    public synchronized int getPersonCount() {
        return mPersons.size();
    }

    @Override
    public synchronized String getGroupIdByUuid(String uuid) {
        return mGroups.get(uuid);
    }

    @Override
    public synchronized Person getPersonByUuidFromCache(String uuid) {
        return getPersonByUuid(uuid);
    }

    @Override
    public synchronized List<Person> getPersonListLikeName(String keyword, int offset) {
        return select(p -> p.getName() != null && keyword != null && p.getName().contains(keyword), offset, PAGE);
    }

    /** Persons with that uuid, or whose name holds that name; an empty argument is left out. */
    @Override
    public synchronized List<Person> getPersonListByUuidOrName(String uuid, String name, int offset) {
        return select(p -> (uuid != null && !uuid.isEmpty() && uuid.equals(p.getUuid()))
                || (name != null && !name.isEmpty() && p.getName() != null && p.getName().contains(name)),
                offset, PAGE);
    }

    @Override
    public synchronized List<Person> getPersonListOrderById(int offset) {
        return select(p -> true, offset, PAGE);
    }

    @Override
    public synchronized boolean isBlockedPersonFromCacheByPassType(int passType, String pass) {
        return blocked(passType, pass);
    }

    @Override
    public synchronized boolean isBlockedPersonFromCacheByIdCard(String id) {
        return blocked(Passable.PassType.ID_CARD.getValue(), id);
    }

    @Override
    public synchronized boolean isBlockedPersonFromCacheByQr(String qr) {
        return blocked(Passable.PassType.QR_CODE.getValue(), qr);
    }

    @Override
    public synchronized boolean isBlockedPersonFromCacheByIc(String ic) {
        return blocked(Passable.PassType.IC_CARD.getValue(), ic);
    }

    @Override
    public synchronized boolean isBlockedPersonFromCacheByPassport(String passport) {
        return blocked(Passable.PassType.PASSPORT.getValue(), passport);
    }
}

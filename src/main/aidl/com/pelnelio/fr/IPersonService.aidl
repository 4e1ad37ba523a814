package com.pelnelio.fr;

import com.pelnelio.fr.Administrator;
import com.pelnelio.fr.FaceBufferRef;
import com.pelnelio.fr.Person;

interface IPersonService {
    boolean addAdministrator(in Administrator admin);
    void deleteAdminByUuid(String uuid);
    boolean updateAdmin(in Administrator admin);
    Administrator getAdminByUuid(String uuid);
    List<Administrator> getAdministratorList();
    long getAdminCount();
    void deleteAllAdmin();
    int addPerson(in Person person, in FaceBufferRef face);
    List<Person> getPersonList(int offset);
    List<Person> getPersonListLimit(int offset, int limit);
    void deleteAllPerson();
    void deletePersonByUuid(String uuid);
    boolean updatePerson(in Person person, in FaceBufferRef face);
    Person getPersonByUuid(String uuid);
    List<Person> getPersonListByPassType(int passType, String pass);
    List<Person> getPersonByQrCode(String qr);
    List<Person> getPersonListByIdCard(String id);
    int addPersonToSmallN(String groupId);
    void deletePeopleFromSmallN(String groupId);
    void deleteAllFromSmallN();
    List<Person> getPersonByIcCard(String ic);
    int getPersonCount();
    String getGroupIdByUuid(String uuid);
    Person getPersonByUuidFromCache(String uuid);
    List<Person> getPersonListLikeName(String keyword, int offset);
    List<Person> getPersonListByUuidOrName(String uuid, String name, int offset);
    List<Person> getPersonListOrderById(int offset);
    boolean isBlockedPersonFromCacheByPassType(int passType, String pass);
    boolean isBlockedPersonFromCacheByIdCard(String id);
    boolean isBlockedPersonFromCacheByQr(String qr);
    boolean isBlockedPersonFromCacheByIc(String ic);
    boolean isBlockedPersonFromCacheByPassport(String passport);
}

/*
 * Stand-in for the native library crsmJNI, the service's Windows host: the service control
 * manager (com.evnolia.ars.scmJNI), the registry (com.evnolia.ars.RegistryJNI), the Windows
 * internal parameters (com.evnolia.ars.wwJNI) and the SNMP trap service
 * (com.evnolia.ars.crs.snmpJNI). Built as crsm/libcrsmJNI.so; all state lives in memory:
 * - services: the only installed service is the one the service runs as (environment variable
 *   CRSM_SERVICE, else "CRSM5invoker"), "running" until stopService; other names throw
 *   java.lang.Exception, as on a machine without those services.
 * - registry: holds Software\Microsoft\Windows NT\CurrentVersion with RegisteredOrganization "";
 *   key and value names ignore case, writes create the key and value, a key's parents exist.
 * - parameters: the environment variable named like the parameter with '.' -> '_', "" when
 *   unset.
 * - SNMP: no trap arrives through the stand-in; registerListener blocks until releaseListener,
 *   trap registrations are not kept and the trap rate is 0.
 */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>

/* a name with a value; a list of them */
struct entry
{
  char *name;
  char *value;
  struct entry *next;
};

/* a registry key with its values */
struct key
{
  char *path;
  struct entry *values;
  struct key *next;
};

static void throwNew(JNIEnv *env, const char *cls, const char *msg)
{
  jclass c = (*env)->FindClass(env, cls);
  if (c != NULL)
  {
    (*env)->ThrowNew(env, c, msg);
  }
}

static char *copyOf(JNIEnv *env, const char *s)
{
  char *copy = strdup(s);
  if (copy == NULL)
  {
    throwNew(env, "java/lang/OutOfMemoryError", "crsmJNI");
  }
  return copy;
}

/* a malloc'd copy of a Java string, or NULL with an exception pending */
static char *fromJava(JNIEnv *env, jstring s)
{
  const char *utf;
  char *copy;

  if (s == NULL)
  {
    throwNew(env, "java/lang/NullPointerException", NULL);
    return NULL;
  }
  utf = (*env)->GetStringUTFChars(env, s, NULL);
  if (utf == NULL)
  {
    return NULL;
  }
  copy = copyOf(env, utf);
  (*env)->ReleaseStringUTFChars(env, s, utf);
  return copy;
}

static struct entry *findEntry(struct entry *list, const char *name, int ignoreCase)
{
  for (; list != NULL; list = list->next)
  {
    if ((ignoreCase ? strcasecmp(list->name, name) : strcmp(list->name, name)) == 0)
    {
      return list;
    }
  }
  return NULL;
}

/* sets name to value in *list, taking both strings over; 0 when out of memory */
static int putEntry(struct entry **list, char *name, char *value, int ignoreCase)
{
  struct entry *e = findEntry(*list, name, ignoreCase);

  if (e != NULL)
  {
    free(name);
    free(e->value);
    e->value = value;
    return 1;
  }
  e = malloc(sizeof *e);
  if (e == NULL)
  {
    free(name);
    free(value);
    return 0;
  }
  e->name = name;
  e->value = value;
  e->next = *list;
  *list = e;
  return 1;
}


/* ---------------------------------------------------------------- service control manager */

static pthread_mutex_t s_serviceLock = PTHREAD_MUTEX_INITIALIZER;
static int s_serviceRunning = 1;

/* 1 for the installed service; otherwise 0 with an exception pending */
static int isInstalled(JNIEnv *env, jstring serviceName)
{
  const char *service = getenv("CRSM_SERVICE");
  char msg[512];
  char *name = fromJava(env, serviceName);

  if (name == NULL)
  {
    return 0;
  }
  if (service == NULL || service[0] == '\0')
  {
    service = "CRSM5invoker";
  }
  if (strcasecmp(name, service) == 0)
  {
    free(name);
    return 1;
  }
  snprintf(msg, sizeof msg, "%s: service not installed", name);
  free(name);
  throwNew(env, "java/lang/Exception", msg);
  return 0;
}

static void setRunning(JNIEnv *env, jstring serviceName, int running)
{
  if (isInstalled(env, serviceName))
  {
    pthread_mutex_lock(&s_serviceLock);
    s_serviceRunning = running;
    pthread_mutex_unlock(&s_serviceLock);
  }
}

JNIEXPORT jstring JNICALL Java_com_evnolia_ars_scmJNI_getServiceStatus(JNIEnv *env, jobject self, jstring serviceName)
{
  int running;

  if (!isInstalled(env, serviceName))
  {
    return NULL;
  }
  pthread_mutex_lock(&s_serviceLock);
  running = s_serviceRunning;
  pthread_mutex_unlock(&s_serviceLock);
  return (*env)->NewStringUTF(env, running ? "running" : "stopped");
}

JNIEXPORT void JNICALL Java_com_evnolia_ars_scmJNI_startService(JNIEnv *env, jobject self, jstring serviceName)
{
  setRunning(env, serviceName, 1);
}

JNIEXPORT void JNICALL Java_com_evnolia_ars_scmJNI_stopService(JNIEnv *env, jobject self, jstring serviceName)
{
  setRunning(env, serviceName, 0);
}


/* ---------------------------------------------------------------- registry */

static pthread_mutex_t s_registryLock = PTHREAD_MUTEX_INITIALIZER;
static pthread_once_t s_registryOnce = PTHREAD_ONCE_INIT;
static struct key *s_keys = NULL;

static struct key *findKey(const char *path)
{
  struct key *k;

  for (k = s_keys; k != NULL; k = k->next)
  {
    if (strcasecmp(k->path, path) == 0)
    {
      return k;
    }
  }
  return NULL;
}

/* the key path, creating it when missing; NULL when out of memory */
static struct key *createKey(const char *path)
{
  struct key *k = findKey(path);

  if (k != NULL)
  {
    return k;
  }
  k = malloc(sizeof *k);
  if (k == NULL)
  {
    return NULL;
  }
  k->path = strdup(path);
  if (k->path == NULL)
  {
    free(k);
    return NULL;
  }
  k->values = NULL;
  k->next = s_keys;
  s_keys = k;
  return k;
}

/* what every Windows machine has */
static void initRegistry(void)
{
  struct key *k = createKey("Software\\Microsoft\\Windows NT\\CurrentVersion");
  char *name = strdup("RegisteredOrganization");
  char *value = strdup("");

  if (k != NULL && name != NULL && value != NULL)
  {
    putEntry(&k->values, name, value, 1);
  }
  else
  {
    free(name);
    free(value);
  }
}

/* a key exists when stored or when it is the root or a parent of a stored key */
static int keyExists(const char *path)
{
  size_t len = strlen(path);
  struct key *k;

  if (len == 0)
  {
    return 1;
  }
  for (k = s_keys; k != NULL; k = k->next)
  {
    if (strncasecmp(k->path, path, len) == 0 && (k->path[len] == '\0' || k->path[len] == '\\'))
    {
      return 1;
    }
  }
  return 0;
}

JNIEXPORT jstring JNICALL Java_com_evnolia_ars_RegistryJNI_readRegistryString(JNIEnv *env, jobject self, jstring keyPath, jstring valueName)
{
  char *path = fromJava(env, keyPath);
  char *name = path == NULL ? NULL : fromJava(env, valueName);
  char *found = NULL;
  jstring result = NULL;
  struct key *k;
  struct entry *e;

  if (name != NULL)
  {
    pthread_once(&s_registryOnce, initRegistry);
    pthread_mutex_lock(&s_registryLock);
    k = findKey(path);
    e = k == NULL ? NULL : findEntry(k->values, name, 1);
    if (e != NULL)
    {
      found = copyOf(env, e->value);
    }
    pthread_mutex_unlock(&s_registryLock);
  }
  if (found != NULL)
  {
    result = (*env)->NewStringUTF(env, found);
  }
  free(found);
  free(name);
  free(path);
  return result;
}

JNIEXPORT jboolean JNICALL Java_com_evnolia_ars_RegistryJNI_isRegistryKey(JNIEnv *env, jobject self, jstring keyPath)
{
  char *path = fromJava(env, keyPath);
  int exists = 0;

  if (path != NULL)
  {
    pthread_once(&s_registryOnce, initRegistry);
    pthread_mutex_lock(&s_registryLock);
    exists = keyExists(path);
    pthread_mutex_unlock(&s_registryLock);
    free(path);
  }
  return exists ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_com_evnolia_ars_RegistryJNI_writeRegistryString(JNIEnv *env, jobject self, jstring keyPath, jstring valueName, jstring value)
{
  char *path = fromJava(env, keyPath);
  char *name = path == NULL ? NULL : fromJava(env, valueName);
  char *data = name == NULL ? NULL : fromJava(env, value);
  int written = 0;
  struct key *k;

  if (data != NULL)
  {
    pthread_once(&s_registryOnce, initRegistry);
    pthread_mutex_lock(&s_registryLock);
    k = createKey(path);
    if (k != NULL)
    {
      written = putEntry(&k->values, name, data, 1);
      name = NULL;
      data = NULL;
    }
    pthread_mutex_unlock(&s_registryLock);
  }
  free(data);
  free(name);
  free(path);
  return written ? JNI_TRUE : JNI_FALSE;
}


/* ---------------------------------------------------------------- internal parameters */

JNIEXPORT jstring JNICALL Java_com_evnolia_ars_wwJNI_getParamValue(JNIEnv *env, jclass cls, jstring param)
{
  char *name = fromJava(env, param);
  const char *env_value;
  jstring result;
  char *p;

  if (name == NULL)
  {
    return NULL;
  }
  for (p = name; *p != '\0'; p++)
  {
    if (*p == '.')
    {
      *p = '_';
    }
  }
  env_value = getenv(name);
  result = (*env)->NewStringUTF(env, env_value == NULL ? "" : env_value);
  free(name);
  return result;
}


/* ---------------------------------------------------------------- SNMP trap service */

static pthread_mutex_t s_snmpLock = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t s_snmpReleased = PTHREAD_COND_INITIALIZER;
static int s_releasePending = 0;

JNIEXPORT void JNICALL Java_com_evnolia_ars_crs_snmpJNI_registerListener(JNIEnv *env, jobject self, jboolean trapOkFlag)
{
  pthread_mutex_lock(&s_snmpLock);
  while (!s_releasePending)
  {
    pthread_cond_wait(&s_snmpReleased, &s_snmpLock);
  }
  s_releasePending = 0;
  pthread_mutex_unlock(&s_snmpLock);
}

JNIEXPORT void JNICALL Java_com_evnolia_ars_crs_snmpJNI_releaseListener(JNIEnv *env, jobject self)
{
  pthread_mutex_lock(&s_snmpLock);
  s_releasePending = 1;
  pthread_cond_broadcast(&s_snmpReleased);
  pthread_mutex_unlock(&s_snmpLock);
}

JNIEXPORT void JNICALL Java_com_evnolia_ars_crs_snmpJNI_registerTrap(JNIEnv *env, jobject self, jstring trapOid)
{
}

JNIEXPORT void JNICALL Java_com_evnolia_ars_crs_snmpJNI_freeOidTree(JNIEnv *env, jobject self)
{
}

JNIEXPORT jint JNICALL Java_com_evnolia_ars_crs_snmpJNI_getTrapRate(JNIEnv *env, jobject self)
{
  return 0;
}

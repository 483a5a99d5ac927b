package com.tms.smarttaxidriver.data;

//Информация о версии
public class VersionBaseInfo {
    //Номер версии
    public String version;
    //Размер файла в читабельном виде
    public String fileSizeStr;
}
